/*
 * Shows an item's details with plain views. It first shows a loading title, then fetches the item
 * from the current server on the IO dispatcher and shows its name and an action row. The action
 * views are collected in a MyDetailsOverviewRow, where FilmixTvDownloads may add a download
 * button. They are then moved into a LinearLayout, horizontal by default, whose first child takes
 * focus. Any failure to load, including a missing ItemId extra or nobody signed in, ends in an
 * error text instead.
 */
package org.daldano.androidtv.ui.itemdetail

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.daldano.androidtv.auth.repository.ServerRepository
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.androidtv.ui.filmix.FilmixTvDownloads
import org.daldano.sdk.model.api.BaseItemDto
import org.koin.android.ext.android.inject

/** Details of the item whose id is the "ItemId" extra, loaded from the current server, with its actions. */
class ItemDetailsActivity : ComponentActivity() {
	private val sessions by inject<SessionRepository>()
	private val servers by inject<ServerRepository>()
	/**
	 * ignoreUnknownKeys lets decoding skip server fields that BaseItemDto does not declare.
	 */
	private val json = Json { ignoreUnknownKeys = true }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val root = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(48, 32, 48, 32)
			setBackgroundColor(Color.rgb(10, 16, 28))
		}
		val title = TextView(this).apply { textSize = 26f; setTextColor(Color.WHITE); text = "Cargando\u2026" }
		root.addView(title)
		setContentView(root)
		lifecycleScope.launch {
			// runCatching turns every failure into null: a missing extra (the !! throws), no
			// session or server, a non-200 answer, or JSON that cannot be decoded.
			val item = runCatching { load(intent.getStringExtra("ItemId")!!) }.getOrNull()
			if (item == null) {
				title.text = "No se pudo cargar este contenido."
				return@launch
			}
			title.text = item.name
			val row = MyDetailsOverviewRow(item)
			FilmixTvDownloads.addButton(this@ItemDetailsActivity, row, item, 96)
			val actions = LinearLayout(this@ItemDetailsActivity)
			row.actions.forEach(actions::addView)
			root.addView(actions)
			// Focus goes to the first action so the D-pad starts there; with no actions,
			// getChildAt returns null and nothing is focused.
			actions.getChildAt(0)?.requestFocus()
		}
	}

	private suspend fun load(id: String): BaseItemDto = withContext(Dispatchers.IO) {
		val session = sessions.currentSession.value!!
		val server = servers.currentServer.value!!
		val connection = URL(server.address.trimEnd('/') + "/Items/" + id).openConnection() as HttpURLConnection
		try {
			connection.setRequestProperty("X-Emby-Token", session.accessToken)
			// Any status other than 200 throws IllegalStateException, which the runCatching in
			// onCreate turns into the error text.
			check(connection.responseCode == 200)
			json.decodeFromString(connection.inputStream.bufferedReader().readText())
		} finally {
			// disconnect runs even when the check or decoding throws.
			connection.disconnect()
		}
	}
}
