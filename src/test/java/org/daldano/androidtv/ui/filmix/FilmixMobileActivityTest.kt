/*
 * Drives the phone screen, FilmixMobileActivity, through its WebView hooks in one test. The page
 * starts at the Filmix web address. The WebViewClient keeps links under that address in the page,
 * hands other hosts to an ACTION_VIEW intent, and consumes the http form of the address without
 * starting anything. The DownloadListener forwards same-server downloads to FilmixDownloadActivity
 * with the page's cookies and request details, and refuses others with a toast. A full-screen
 * custom view hides the page until Back, and a second Back finishes the activity.
 */
package org.daldano.androidtv.ui.filmix

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.daldano.androidtv.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilmixMobileActivityTest {
	@Suppress("DEPRECATION")
	@Test
	fun phoneScreenRoutesLinksDownloadsAndFullScreen() {
		val activity = Robolectric.buildActivity(FilmixMobileActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
		val page = activity.views<WebView>().single()
		val web = shadowOf(page)
		assertEquals("https://filmix.example/web/", web.lastLoadedUrl)

		val started = shadowOf(activity)
		// false means the WebView loads the URL itself and no activity starts.
		assertFalse(web.webViewClient.shouldOverrideUrlLoading(page, "https://filmix.example/web/#/details"))
		assertNull(started.nextStartedActivity)
		assertTrue(web.webViewClient.shouldOverrideUrlLoading(page, "https://other.example/page"))
		val outside = started.nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, outside.action)
		assertEquals("https://other.example/page", outside.dataString)
		// The http form of the address is consumed (true), yet no activity opens for it.
		assertTrue(web.webViewClient.shouldOverrideUrlLoading(page, "http://filmix.example/web/"))
		assertNull(started.nextStartedActivity)

		// The cookie set for the server origin must reach the download screen as the "cookies"
		// extra.
		CookieManager.getInstance().setCookie("https://filmix.example", "sid=abc")
		// The filename extra is taken from the Content-Disposition header, and the user agent and
		// MIME type are passed on unchanged.
		web.downloadListener.onDownloadStart("https://filmix.example/Items/1/Download", "Agent/1", "attachment; filename=\"Movie.mp4\"", "video/mp4", 10)
		val download = started.nextStartedActivity
		assertEquals(FilmixDownloadActivity::class.java.name, download.component!!.className)
		assertEquals("https://filmix.example/Items/1/Download", download.getStringExtra("url"))
		assertEquals("https://filmix.example", download.getStringExtra("server"))
		assertEquals("Movie.mp4", download.getStringExtra("filename"))
		assertEquals("video/mp4", download.getStringExtra("mime"))
		assertEquals("Agent/1", download.getStringExtra("userAgent"))
		assertEquals("sid=abc", download.getStringExtra("cookies"))
		web.downloadListener.onDownloadStart("https://other.example/Movie.mp4", "Agent/1", "", "video/mp4", 10)
		assertNull(started.nextStartedActivity)
		assertEquals("La dirección de descarga no pertenece al servidor Filmix.", ShadowToast.getTextOfLatestToast())

		var hidden = false
		// The callback records that the custom view was told to close.
		web.webChromeClient.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { hidden = true })
		assertEquals(View.GONE, page.visibility)
		// The first Back only leaves full screen: the page shows again and the callback fires,
		// while the activity stays open.
		activity.onBackPressedDispatcher.onBackPressed()
		assertEquals(View.VISIBLE, page.visibility)
		assertTrue(hidden)
		assertFalse(activity.isFinishing)
		activity.onBackPressedDispatcher.onBackPressed()
		assertTrue(activity.isFinishing)
	}
}
