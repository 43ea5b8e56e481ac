/*
 * Tests the download button that FilmixTvDownloads adds to an item's details row. Items come from
 * the data StandInServer serves and are looked up by name; details opens ItemDetailsActivity for
 * one and waits until its name shows, which means loading finished. A movie with the download
 * permission gets a "Descargar" button that starts FilmixDownloadActivity with the download URL,
 * the server, a filename and the token. Series, and accounts without the permission, get no
 * button, and the permission is read again on each click.
 */
package org.daldano.androidtv.ui.filmix

import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageButton
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.daldano.androidtv.signIn
import org.daldano.androidtv.texts
import org.daldano.androidtv.ui.itemdetail.ItemDetailsActivity
import org.daldano.androidtv.ui.itemdetail.MyDetailsOverviewRow
import org.daldano.androidtv.views
import org.daldano.androidtv.waitUntil
import org.daldano.sdk.model.api.BaseItemDto
import org.daldano.sdk.model.api.BaseItemKind
import org.daldano.sdk.model.api.MediaSourceInfo
import org.daldano.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilmixTvDownloadsTest {
	companion object {
		@BeforeClass @JvmStatic
		fun server() = StandInServer.start()
	}

	/**
	 * first throws when no item has that name, so the test fails at lookup rather than later.
	 */
	private fun id(name: String) = StandInServer.data.getValue("items").jsonArray.map { it.jsonObject }
		.first { it["Name"]?.jsonPrimitive?.content == name }.getValue("Id").jsonPrimitive.content

	private fun details(name: String) = Robolectric.buildActivity(ItemDetailsActivity::class.java,
		Intent(RuntimeEnvironment.getApplication(), ItemDetailsActivity::class.java).putExtra("ItemId", id(name))).setup().get()
		.apply { waitUntil { name in texts() } }

	@Test
	fun movieDetailsOfferADownloadWithTheToken() {
		signIn()
		val activity = details("La noche del estreno")
		// The button is found by its content description, which TextUnderButton sets from the
		// label.
		val button = activity.views<ImageButton>().single { it.contentDescription == "Descargar" }
		button.performClick()
		val started = shadowOf(activity).nextStartedActivity
		assertEquals(FilmixDownloadActivity::class.java.name, started.component!!.className)
		assertEquals("$FILMIX_URL/Items/${id("La noche del estreno")}/Download", started.getStringExtra("url"))
		assertEquals(FILMIX_URL, started.getStringExtra("server"))
		// The filename is the item name plus an extension.
		assertEquals("La noche del estreno.mp4", started.getStringExtra("filename"))
		assertEquals(StandInServer.account("token"), started.getStringExtra("token"))
		// The permission is checked again on click.
		signIn(mayDownload = false)
		button.performClick()
		assertNull(shadowOf(activity).nextStartedActivity)
		assertEquals("Tu cuenta no tiene permiso para descargar este contenido.", ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun noDownloadForASeriesOrWithoutThePermission() {
		signIn()
		// A series gets no ImageButton even with the permission.
		assertTrue(details("Costa Norte").views<ImageButton>().isEmpty())
		signIn(mayDownload = false)
		// Without the permission at load time, no button is added at all.
		assertTrue(details("Capítulo 1").views<ImageButton>().isEmpty())
	}

	@Test
	fun extensionComesFromASaneContainer() {
		signIn()
		// There is no ItemId extra, so loading fails, but the activity still serves as the context
		// for addButton.
		val activity = Robolectric.buildActivity(ItemDetailsActivity::class.java).setup().get()
		// The container becomes the extension as is, case kept, only when it is a short plain
		// word; one with a dot, one of eleven characters, or none falls back to mkv.
		for ((container, extension) in listOf("MP4" to "MP4", "a.b" to "mkv", "x".repeat(11) to "mkv", null to "mkv")) {
			// The slash in A/B is replaced, giving A_B, and an episode gets a button.
			val row = MyDetailsOverviewRow(BaseItemDto("1", "A/B", BaseItemKind.EPISODE, listOf(MediaSourceInfo(container))))
			FilmixTvDownloads.addButton(activity, row, row.item, 96)
			((row.actions.single() as ViewGroup).getChildAt(0)).performClick()
			assertEquals("A_B.$extension", shadowOf(activity).nextStartedActivity.getStringExtra("filename"))
		}
	}
}
