/*
 * Tests FilmixServiceActivity for each "service" extra, against the StandInServer started once for
 * the class. "seerr" signs in for the user; on success it opens a WebView at the requests address
 * with a session cookie set. On failure, or with no account, it shows a panel with a retry button
 * and focuses the manual-entry button. "subscription" and "invitation" show an image panel, but
 * only subscription offers to open its billing page on the TV. A new sign-in while the screen is
 * open closes it.
 */
package org.daldano.androidtv.ui.filmix

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import org.daldano.androidtv.R
import org.daldano.androidtv.signIn
import org.daldano.androidtv.texts
import org.daldano.androidtv.view
import org.daldano.androidtv.views
import org.daldano.androidtv.waitUntil
import org.daldano.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilmixServiceActivityTest {
	companion object {
		@BeforeClass @JvmStatic
		fun server() = StandInServer.start()
	}

	/**
	 * setup brings the activity to resumed, but sign-in work may still run on other threads
	 * afterwards, which is why the tests use waitUntil.
	 */
	private fun open(service: String) = Robolectric.buildActivity(FilmixServiceActivity::class.java,
		Intent(RuntimeEnvironment.getApplication(), FilmixServiceActivity::class.java).putExtra("service", service)).setup().get()

	/**
	 * A failure is recognised by the start of its message, since the full text goes on after it.
	 */
	private fun FilmixServiceActivity.failed() = texts().any { it.startsWith("No se pudo entrar autom\u00e1ticamente.") }

	@Test
	fun seerrSignsInAndOpensTheBrowserWithItsCookie() {
		signIn()
		val activity = open("seerr")
		// The wait ends on either outcome, so a failed sign-in is reported by the assertion below
		// instead of by a timeout.
		waitUntil { activity.views<WebView>().isNotEmpty() || activity.failed() }
		assertEquals("https://requests.example", shadowOf(activity.views<WebView>().single()).lastLoadedUrl)
		// The cookie must be connect.sid with a value of exactly 48 hex digits.
		assertTrue(CookieManager.getInstance().getCookie("https://requests.example").orEmpty().matches(Regex("connect\\.sid=[0-9a-f]{48}")))
		// Back closes the browser and shows the panel with its retry button.
		activity.onBackPressedDispatcher.onBackPressed()
		assertTrue("Reintentar con mi cuenta Filmix" in activity.texts())
	}

	@Test
	fun seerrShowsThePanelWhenSignInFails() {
		signIn(token = "wrong")
		val activity = open("seerr")
		waitUntil { activity.failed() }
		assertTrue(activity.views<WebView>().isEmpty())
		assertTrue("Reintentar con mi cuenta Filmix" in activity.texts())
		assertTrue(activity.view("Entrar manualmente en Seerr").isFocused)
		// Nobody signed in fails the same way, before anything is sent.
		RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit().clear().commit()
		val signedOut = open("seerr")
		waitUntil { signedOut.failed() }
	}

	@Test
	fun subscriptionPanelOpensTheBillingPageAndBackReturns() {
		val activity = open("subscription")
		val qr = activity.views<ImageView>().single()
		// createdFromResId ties the shown image to that exact drawable resource.
		assertEquals(R.drawable.filmix_subscription, shadowOf(qr.drawable).createdFromResId)
		assertTrue("https://billing.example/subscription" in activity.texts())
		activity.view("Abrir en esta TV").performClick()
		waitUntil { activity.views<WebView>().isNotEmpty() }
		assertEquals("https://billing.example/subscription", shadowOf(activity.views<WebView>().single()).lastLoadedUrl)
		// The first Back only closes the page; the second finishes the screen.
		activity.onBackPressedDispatcher.onBackPressed()
		assertTrue(activity.views<WebView>().isEmpty())
		assertFalse(activity.isFinishing)
		activity.onBackPressedDispatcher.onBackPressed()
		assertTrue(activity.isFinishing)
	}

	@Test
	fun invitationPanelOffersOnlyTheWayBack() {
		val activity = open("invitation")
		assertEquals(R.drawable.filmix_invitation, shadowOf(activity.views<ImageView>().single().drawable).createdFromResId)
		assertFalse("Abrir en esta TV" in activity.texts())
		activity.view("Volver a Filmix").performClick()
		assertTrue(activity.isFinishing)
	}

	@Test
	fun aChangeOfSessionClosesTheScreen() {
		signIn()
		val activity = open("subscription")
		assertFalse(activity.isFinishing)
		// A new token alone counts as a session change; idling runs the main-thread work that
		// reacts to it.
		signIn(token = "another")
		shadowOf(Looper.getMainLooper()).idle()
		assertTrue(activity.isFinishing)
	}
}
