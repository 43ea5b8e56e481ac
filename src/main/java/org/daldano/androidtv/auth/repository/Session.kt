/*
 * Identifies one sign-in: the server and user UUIDs plus the access token.
 */
package org.daldano.androidtv.auth.repository

import java.util.UUID

data class Session(
	val serverId: UUID,
	val userId: UUID,
	val accessToken: String,
)
