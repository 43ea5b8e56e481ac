/*
 * Signs a user in to the requests server through Quick Connect, going back and forth between it
 * and the media server. Each step goes through requestEndpoint, which checks for cancellation and
 * calls the session predicate before and after every transport call. Any identity mismatch,
 * missing field or stale session throws SeerrSignInFailure. On success it returns the transport's
 * browser cookies.
 */
package org.daldano.androidtv.ui.filmix

import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal const val FILMIX_URL = "https://media.example"

internal const val SEERR_URL = "https://requests.example"

/**
 * Ignores dashes and letter case on both sides, so "AB12CD" matches the UUID text "ab12cd". A null
 * value gives false.
 */
internal fun sameJellyfinId(value: String?, expected: UUID): Boolean = value
    ?.replace("-", "")
    ?.lowercase(Locale.ROOT) == expected.toString().replace("-", "")

internal class SeerrSignIn(private val transport: SignInTransport) {
    // If the whole chain runs past 35,000 ms, withTimeout throws TimeoutCancellationException, not
    // SeerrSignInFailure.
    suspend fun authenticate(
        serverId: UUID,
        userId: UUID,
        token: String,
        sessionIsCurrent: () -> Boolean,
    ): List<String> = withTimeout(35_000) {
        val server = requestEndpoint(SignInEndpoint.SERVER, sessionIsCurrent)
        if (!sameJellyfinId(server.jsonField("Id"), serverId)) throw SeerrSignInFailure()

        val initiate = requestEndpoint(SignInEndpoint.INITIATE, sessionIsCurrent)
        val code = initiate.jsonField("code") ?: throw SeerrSignInFailure()
        val secret = initiate.jsonField("secret") ?: throw SeerrSignInFailure()

        // Quick Connect codes are six alphanumerics; the secret must have a sane length
        if (!code.matches(Regex("[A-Za-z0-9]{6}")) || secret.length !in 16..256) throw SeerrSignInFailure()

        val authorized = requestEndpoint(SignInEndpoint.AUTHORIZE, sessionIsCurrent, code, token)
        // Trimming lets a body such as "true" followed by a newline still count as approval.
        if (authorized.trim() != "true") throw SeerrSignInFailure()

        val authenticated = requestEndpoint(SignInEndpoint.AUTHENTICATE, sessionIsCurrent, secret)
        if (!sameJellyfinId(authenticated.jsonField("jellyfinUserId"), userId) || transport.browserCookies()
                .isEmpty()
        ) {
            throw SeerrSignInFailure()
        }

        val verified = requestEndpoint(SignInEndpoint.ME, sessionIsCurrent)
        if (!sameJellyfinId(verified.jsonField("jellyfinUserId"), userId)) throw SeerrSignInFailure()

        // ifEmpty returns the non-empty cookie list itself, and that list becomes the method's
        // result.
        transport.browserCookies().ifEmpty { throw SeerrSignInFailure() }
    }

    // Verifies the session is still current both before and after the request
    private suspend fun requestEndpoint(
        endpoint: SignInEndpoint,
        sessionIsCurrent: () -> Boolean,
        value: String? = null,
        token: String? = null,
    ): String {
        // ensureActive throws CancellationException for a cancelled coroutine, so cancellation is
        // not reported as a sign-in failure.
        currentCoroutineContext().ensureActive()
        if (!sessionIsCurrent()) throw SeerrSignInFailure()

        return transport.request(endpoint, value, token).also {
            currentCoroutineContext().ensureActive()
            if (!sessionIsCurrent()) throw SeerrSignInFailure()
        }
    }

    // The body must be a JSON object. Other input makes the parser or the jsonObject and
    // jsonPrimitive casts throw. A JSON null field gives null.
    private fun String.jsonField(name: String): String? = Json.parseToJsonElement(this).jsonObject[name]?.jsonPrimitive?.contentOrNull
}
