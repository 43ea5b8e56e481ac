package org.daldano.androidtv.ui.filmix

import java.net.URI
import java.util.Locale

object FilmixDownloadPolicy {
  /** Accepts only an HTTP(S) URL with the server's scheme, host and port, and no embedded credentials. */
  fun sameServer(url: String, server: String): Boolean = runCatching {
    val target = URI(url); val serverUri = URI(server); val allowed = setOf("http", "https")
    fun portOf(uri: URI) = if (uri.port != -1) uri.port else if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
    target.scheme?.lowercase(Locale.ROOT) in allowed && target.scheme.equals(serverUri.scheme, true) && target.userInfo == null && !target.host.isNullOrBlank() && target.host.equals(serverUri.host, true) && portOf(target) == portOf(serverUri)
  }.getOrDefault(false)

  /** Replaces path separators, reserved and control characters with '_', trims spaces and dots, and limits the length to 180. */
  fun filename(value: String): String = value.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
      .trim().trim('.').take(180).ifBlank { "Filmix-video" }
}
