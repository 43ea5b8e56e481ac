/*
 * Publishes the signed-in user as an SDK UserDto through a StateFlow, null when signed out.
 */
package org.daldano.androidtv.auth.repository

import kotlinx.coroutines.flow.StateFlow
import org.daldano.sdk.model.api.UserDto

interface UserRepository {
	/** The signed-in user, or null when nobody is signed in. */
	val currentUser: StateFlow<UserDto?>
}
