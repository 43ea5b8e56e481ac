/*
 * Performs sign-in HTTP requests for each SignInEndpoint on the IO dispatcher and returns the
 * response body as text. For endpoints based on SEERR_URL, it keeps a per-instance cookie jar:
 * accepted Set-Cookie values are stored, then sent back on later requests. browserCookies exposes
 * the unexpired cookies, and discardCookies empties the jar. Bad input, a non-2xx status, a
 * rejected cookie or an oversized body all raise SeerrSignInFailure.
 */
package org.daldano.androidtv.ui.filmix

import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class HttpsSignInTransport(
	private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) : SignInTransport {
	// Keyed by name, so a later cookie with the same name replaces the earlier one.
	private val cookies = mutableMapOf<String, HttpCookie>()

	override suspend fun request(endpoint: SignInEndpoint, value: String?, token: String?): String = withContext(Dispatchers.IO) {
		// A token may only be sent along with the authorize endpoint
		if (token != null && endpoint != SignInEndpoint.AUTHORIZE) throw SeerrSignInFailure()
		// The code must be exactly six ASCII letters or digits, e.g. "ab12CD" gives
		// "?code=ab12CD". Null or anything else fails before a connection is opened.
		val query = if (endpoint == SignInEndpoint.AUTHORIZE) {
			"?code=" + (value?.takeIf { it.matches(Regex("[A-Za-z0-9]{6}")) } ?: throw SeerrSignInFailure())
		} else {
			""
		}
		val connection = connect(URL(endpoint.base + endpoint.path + query))
		try {
			// Redirects are not followed, so a 3xx status falls outside 200..299 and fails below.
			connection.instanceFollowRedirects = false
			connection.connectTimeout = 8_000
			connection.readTimeout = 8_000
			connection.useCaches = false
			connection.requestMethod = endpoint.method
			connection.setRequestProperty("Accept", "application/json")
			if (token != null) {
				connection.setRequestProperty("X-Emby-Token", token)
			}
			if (endpoint.base == SEERR_URL) {
				// Expired cookies are skipped, and if none remain no Cookie header is sent.
				val cookie = cookies.values
					.filter { !it.hasExpired() }
					.joinToString("; ") { "${it.name}=${it.value}" }
				if (cookie.isNotEmpty()) {
					connection.setRequestProperty("Cookie", cookie)
				}
			}
			if (endpoint.method == "POST") {
				connection.doOutput = true
				connection.setRequestProperty("Content-Type", "application/json")
				// Only AUTHENTICATE sends the value as {"secret": value}; every other POST sends
				// an empty object.
				val body = if (endpoint == SignInEndpoint.AUTHENTICATE) {
					buildJsonObject { put("secret", JsonPrimitive(value)) }.toString()
				} else {
					"{}"
				}
				connection.outputStream.use { it.write(body.toByteArray()) }
			}
			val status = connection.responseCode
			if (status !in 200..299) throw SeerrSignInFailure()
			if (endpoint.base == SEERR_URL) {
				// Each cookie needs a domain that is absent or equal to the SEERR_URL host after
				// leading dots are stripped, and a path that is absent or "/". One bad cookie
				// fails the whole request.
				connection.headerFields
					.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
					.values
					.flatten()
					.forEach { header ->
						HttpCookie.parse(header).forEach { cookie ->
							if (
								(cookie.domain != null && cookie.domain.trimStart('.').lowercase(Locale.ROOT) != URL(SEERR_URL).host) ||
								(cookie.path != null && cookie.path != "/") ||
								!cookie.name.matches(Regex("[A-Za-z0-9_.-]+")) ||
								cookie.value.any { it <= ' ' || it == ';' || it == '"' || it == ',' }
							) {
								throw SeerrSignInFailure()
							}
							cookies[cookie.name] = cookie
						}
					}
			}
			val body = StringBuilder()
			val buffer = CharArray(4096)
			connection.inputStream.bufferedReader().use { reader ->
				while (true) {
					coroutineContext.ensureActive()
					val count = reader.read(buffer)
					if (count < 0) break
					body.appendRange(buffer, 0, count)
					// Fails once the text exceeds 262144 characters.
					if (body.length > 256 * 1024) throw SeerrSignInFailure()
				}
			}
			body.toString()
		} finally {
			connection.disconnect()
		}
	}

	fun discardCookies() {
		cookies.clear()
	}

	// Fixed attributes replace whatever the server sent.
	override fun browserCookies(): List<String> = cookies.values
		.filter { !it.hasExpired() }
		.map { cookie ->
			"${cookie.name}=${cookie.value}; Path=/; Secure; HttpOnly; SameSite=Lax"
		}
}
