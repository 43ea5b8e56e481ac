/*
 * Exposes the signed-in session's server as a StateFlow, so callers can read its current value or
 * observe changes.
 */
package org.daldano.androidtv.auth.repository

import kotlinx.coroutines.flow.StateFlow

/** A media server; [address] is its base URL, such as "https://media.example". */
data class Server(val address: String)

interface ServerRepository {
	/** The server of the signed-in session, or null when nobody is signed in. */
	val currentServer: StateFlow<Server?>
}
