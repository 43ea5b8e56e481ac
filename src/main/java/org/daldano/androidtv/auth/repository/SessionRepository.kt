/*
 * Publishes the current Session, or null, as a StateFlow for readers and observers.
 */
package org.daldano.androidtv.auth.repository

import kotlinx.coroutines.flow.StateFlow

interface SessionRepository {
	/** The signed-in session, or null when nobody is signed in. */
	val currentSession: StateFlow<Session?>
}
