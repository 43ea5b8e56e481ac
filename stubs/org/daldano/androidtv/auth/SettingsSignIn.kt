// Stand-in for signing in to the media server, a sign-in service that is not rebuilt here: the signed-in
// account is read from the app's settings (SharedPreferences "account"). With server_address, server_id,
// user_id and access_token all set, that account is signed in; may_download is its download permission.
// Without them nobody is signed in. The flows follow every change of those settings at once.
package org.daldano.androidtv.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.daldano.androidtv.auth.repository.Server
import org.daldano.androidtv.auth.repository.ServerRepository
import org.daldano.androidtv.auth.repository.Session
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.androidtv.auth.repository.UserRepository
import org.daldano.sdk.model.api.UserDto
import org.daldano.sdk.model.api.UserPolicy

class SettingsSignIn(context: Context) : SessionRepository, ServerRepository, UserRepository {
	private val settings = context.getSharedPreferences("account", Context.MODE_PRIVATE)
	override val currentSession = MutableStateFlow<Session?>(null)
	override val currentServer = MutableStateFlow<Server?>(null)
	override val currentUser = MutableStateFlow<UserDto?>(null)
	// Kept in a field: SharedPreferences holds its listeners weakly.
	private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> load() }

	init {
		load()
		settings.registerOnSharedPreferenceChangeListener(listener)
	}

	private fun load() {
		val address = settings.getString("server_address", null)
		val serverId = settings.getString("server_id", null)
		val userId = settings.getString("user_id", null)
		val token = settings.getString("access_token", null)
		val signedIn = address != null && serverId != null && userId != null && token != null
		currentSession.value = if (signedIn) Session(UUID.fromString(serverId), UUID.fromString(userId), token!!) else null
		currentServer.value = if (signedIn) Server(address!!) else null
		currentUser.value = if (signedIn) UserDto(UserPolicy(settings.getBoolean("may_download", false))) else null
	}
}
