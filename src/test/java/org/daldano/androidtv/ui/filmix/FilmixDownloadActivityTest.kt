/*
 * Tests FilmixDownloadActivity and FilmixDownloadPolicy. save opens the screen with a url, the
 * server address, a filename and a token, presses "Guardar en este dispositivo" and drains the
 * looper; the tests then read what the shadow DownloadManager received. A file on the server must
 * become one request that carries the token header and gets a unique name. A file elsewhere must
 * be refused with no request at all. The policy tests pin down the URL and filename rules.
 */
package org.daldano.androidtv.ui.filmix

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.daldano.androidtv.texts
import org.daldano.androidtv.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilmixDownloadActivityTest {
	/**
	 * A getter, so each use reads the shadow of the current application's download service.
	 */
	private val downloads get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

	private fun save(url: String) = Robolectric.buildActivity(FilmixDownloadActivity::class.java, Intent(RuntimeEnvironment.getApplication(), FilmixDownloadActivity::class.java)
		.putExtra("url", url).putExtra("server", "https://media.example").putExtra("filename", "Movie.mp4").putExtra("token", "secret-token"))
		.setup().get().apply {
			view("Guardar en este dispositivo").performClick()
			shadowOf(Looper.getMainLooper()).idle()
		}

	@Test
	fun savesAFileOfTheServerWithItsTokenUnderAUniqueName() {
		val activity = save("https://media.example/Items/1/Download")
		assertEquals(1, downloads.requestCount)
		val request = shadowOf(downloads.getRequest(0))
		assertEquals("https://media.example/Items/1/Download", request.uri.toString())
		assertTrue(request.requestHeaders.any { it.first == "X-Emby-Token" && it.second == "secret-token" })
		val name = request.destination.lastPathSegment!!
		// The base name and extension are kept, with a hyphen and eight lowercase hex digits added
		// before the extension, e.g. Movie-1a2b3c4d.mp4.
		assertTrue(name, name.matches(Regex("Movie-[0-9a-f]{8}\\.mp4")))
		assertTrue(request.destination.path!!.contains("/Download/"))
		// The screen shows the saved name as the first line of a longer text.
		assertTrue(activity.texts().any { it.startsWith("$name\n") })
		// After one save, the save button is disabled.
		assertFalse(activity.view("Guardar en este dispositivo").isEnabled)
	}

	@Test
	fun refusesAFileOffTheServer() {
		val activity = save("https://other.example/Items/1/Download")
		assertEquals(0, downloads.requestCount)
		assertTrue("La dirección de descarga no pertenece al servidor Filmix." in activity.texts())
	}

	@Test
	fun policyRules() {
		// Scheme and host compare case-insensitively, and default ports 443 and 80 count as if
		// absent. A different scheme, a non-default port, user info, another host or an
		// unparseable URL all fail, and ftp fails even against an identical ftp address.
		assertTrue(FilmixDownloadPolicy.sameServer("https://media.example:443/a", "HTTPS://MEDIA.example"))
		assertTrue(FilmixDownloadPolicy.sameServer("http://media.example/a", "http://media.example:80"))
		assertFalse(FilmixDownloadPolicy.sameServer("http://media.example/a", "https://media.example"))
		assertFalse(FilmixDownloadPolicy.sameServer("https://media.example:8443/a", "https://media.example"))
		assertFalse(FilmixDownloadPolicy.sameServer("https://user:pw@media.example/a", "https://media.example"))
		assertFalse(FilmixDownloadPolicy.sameServer("ftp://media.example/a", "ftp://media.example"))
		assertFalse(FilmixDownloadPolicy.sameServer("https://other.example/a", "https://media.example"))
		assertFalse(FilmixDownloadPolicy.sameServer("not a url", "https://media.example"))
		// Each of \ / : * ? " < > | and control characters such as tab becomes an underscore.
		assertEquals("a_b_c_d_e_f_g_h_i_j", FilmixDownloadPolicy.filename("a\\b/c:d*e?f\"g<h>i|j"))
		assertEquals("tab_x", FilmixDownloadPolicy.filename("tab\tx"))
		// Spaces and dots at both ends are trimmed.
		assertEquals("Movie.mp4", FilmixDownloadPolicy.filename("  ..Movie.mp4.. "))
		// A 300-character name is cut to 180 characters.
		assertEquals(180, FilmixDownloadPolicy.filename("x".repeat(300)).length)
		// A name that is empty after trimming falls back to Filmix-video.
		assertEquals("Filmix-video", FilmixDownloadPolicy.filename(" . "))
	}
}
