/*
 * Adds a "Descargar" action to an item's detail row, but only for movies and episodes and only
 * when the current user's policy enables content downloading. On click, the session, server and
 * permission are read again, because they can change between building the row and pressing the
 * button. The action then starts FilmixDownloadActivity with the server's /Items/{id}/Download
 * URL, a filename built from the item name, and the session access token.
 */
package org.daldano.androidtv.ui.filmix

import android.content.Context
import android.content.Intent
import android.widget.Toast

import org.daldano.androidtv.auth.repository.ServerRepository
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.androidtv.auth.repository.UserRepository
import org.daldano.androidtv.ui.TextUnderButton
import org.daldano.androidtv.ui.itemdetail.MyDetailsOverviewRow
import org.daldano.sdk.model.api.BaseItemDto
import org.daldano.sdk.model.api.BaseItemKind
import org.koin.java.KoinJavaComponent

object FilmixTvDownloads {
	@JvmStatic
	fun addButton(context: Context, row: MyDetailsOverviewRow, item: BaseItemDto, buttonSize: Int) {
		if (item.type !in setOf(BaseItemKind.MOVIE, BaseItemKind.EPISODE)) return
		val user = KoinJavaComponent.get<UserRepository>(UserRepository::class.java).currentUser.value
		// A null user, policy or flag hides the button, just like an explicit false.
		if (user?.policy?.enableContentDownloading != true) return
		row.addAction(TextUnderButton.create(context, android.R.drawable.stat_sys_download, buttonSize, 0, "Descargar") {
			val session = KoinJavaComponent.get<SessionRepository>(SessionRepository::class.java).currentSession.value
			val server = KoinJavaComponent.get<ServerRepository>(ServerRepository::class.java).currentServer.value
			val currentUser = KoinJavaComponent.get<UserRepository>(UserRepository::class.java).currentUser.value
			if (session == null || server == null || currentUser?.policy?.enableContentDownloading != true) {
				Toast.makeText(context, "Tu cuenta no tiene permiso para descargar este contenido.", Toast.LENGTH_LONG).show()
				return@create
			}
			// The extension comes from the first media source's container only if it is 1 to 10
			// letters or digits. For example, "mp4" gives "Name.mp4", while "mp4,mov" or a missing
			// container falls back to "mkv".
			val extension = item.mediaSources?.firstOrNull()?.container?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,10}")) } ?: "mkv"
			val filename = "${FilmixDownloadPolicy.filename(item.name ?: "Filmix")}.$extension"
			context.startActivity(Intent(context, FilmixDownloadActivity::class.java)
				.putExtra("url", server.address.trimEnd('/') + "/Items/" + item.id + "/Download")
				.putExtra("server", server.address).putExtra("filename", filename).putExtra("token", session.accessToken))
		})
	}
}
