/*
 * Checks the TV start screen. After setup and a looper drain, exactly one Compose node must be
 * focused, and it must be the "Solicitar contenido" button. Each of the four buttons is then
 * clicked in turn and must start its own screen. Three start FilmixServiceActivity with a
 * "service" extra naming the panel; "Mis descargas" starts FilmixDownloadActivity with no extras
 * at all. No further start may follow.
 */
package org.daldano.androidtv.ui.filmix

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import org.daldano.androidtv.composeClick
import org.daldano.androidtv.composeNodes
import org.daldano.androidtv.ui.startup.TvStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilmixActionsTest {
	@Test
	fun eachButtonOfTheTvStartOpensItsScreen() {
		val activity = Robolectric.buildActivity(TvStartActivity::class.java).setup().get()
		shadowOf(Looper.getMainLooper()).idle()
		// single fails if no node or more than one node is focused; getOrElse treats nodes without
		// the property as unfocused.
		val focused = activity.composeNodes().single { it.config.getOrElse(SemanticsProperties.Focused) { false } }
		assertEquals("Solicitar contenido", focused.config[SemanticsProperties.Text].single().text)
		for ((label, service) in listOf("Solicitar contenido" to "seerr", "Mi suscripción" to "subscription", "Invitar a un Amigo" to "invitation", "Mis descargas" to null)) {
			activity.composeClick(label)
			// nextStartedActivity removes the start it returns from the queue, so each loop pass
			// reads only the start its own click caused.
			val started = shadowOf(activity).nextStartedActivity
			val screen = if (service == null) FilmixDownloadActivity::class.java else FilmixServiceActivity::class.java
			assertEquals(screen.name, started.component!!.className)
			assertEquals(service, started.getStringExtra("service"))
			if (service == null) assertNull(started.extras)
		}
		assertTrue(shadowOf(activity).nextStartedActivity == null)
	}
}
