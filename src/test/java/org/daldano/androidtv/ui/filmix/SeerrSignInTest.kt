/*
 * Tests SeerrSignIn and HttpsSignInTransport. The first test runs authenticate over a scripted
 * transport that answers each SignInEndpoint from a map. It checks that every step's answer is
 * verified: the server id, the code and secret lengths, an authorize answer of true, and the user
 * id from two endpoints, with at least one browser cookie at the end. The second test gives the
 * real transport scripted connections. It checks which requests are refused before connecting,
 * which URL and headers are sent, and which Set-Cookie headers are accepted and how they are
 * rewritten.
 */
package org.daldano.androidtv.ui.filmix

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.daldano.androidtv.ui.filmix.SignInEndpoint.AUTHENTICATE
import org.daldano.androidtv.ui.filmix.SignInEndpoint.AUTHORIZE
import org.daldano.androidtv.ui.filmix.SignInEndpoint.INITIATE
import org.daldano.androidtv.ui.filmix.SignInEndpoint.ME
import org.daldano.androidtv.ui.filmix.SignInEndpoint.SERVER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SeerrSignInTest {
	private val serverId = UUID.randomUUID()
	private val userId = UUID.randomUUID()
	private val other = UUID.randomUUID()

	/**
	 * Pairs passed in changes replace the default answer for the same endpoint, because map plus
	 * pairs keeps the last value.
	 */
	private fun signIn(vararg changes: Pair<SignInEndpoint, String>, cookies: List<String> = listOf("sid=1")) = runBlocking {
		val answers = mapOf(
			SERVER to """{"Id":"${serverId.toString().replace("-", "").uppercase()}"}""",
			INITIATE to """{"code":"AB12cd","secret":"${"s".repeat(16)}"}""",
			AUTHORIZE to "true\n",
			AUTHENTICATE to """{"jellyfinUserId":"$userId"}""",
			ME to """{"jellyfinUserId":"$userId"}""",
		) + changes
		// Only the endpoint picks the answer; the value and token sent are ignored.
		SeerrSignIn(object : SignInTransport {
			override suspend fun request(endpoint: SignInEndpoint, value: String?, token: String?) = answers.getValue(endpoint)
			override fun browserCookies() = cookies
		}).authenticate(serverId, userId, "token") { true }
	}

	@Test
	fun signInChecksEveryStep() {
		// A successful sign-in returns the browser cookies.
		assertEquals(listOf("sid=1"), signIn())
		// A five-character code or a fifteen-character secret fails, and so does any id that
		// differs from the expected one.
		for (bad in listOf(
			SERVER to """{"Id":"$other"}""",
			INITIATE to """{"code":"AB12c","secret":"${"s".repeat(16)}"}""",
			INITIATE to """{"code":"AB12cd","secret":"${"s".repeat(15)}"}""",
			AUTHORIZE to "false",
			AUTHENTICATE to """{"jellyfinUserId":"$other"}""",
			ME to """{"jellyfinUserId":"$other"}""",
		)) assertThrows(bad.toString(), SeerrSignInFailure::class.java) { signIn(bad) }
		// Having no cookie after sign-in is a failure too.
		assertThrows(SeerrSignInFailure::class.java) { signIn(cookies = emptyList()) }
	}

	/**
	 * Answers with a fixed status, a body of {} and at most one Set-Cookie header; connect does
	 * nothing, so request properties set on it stay readable.
	 */
	private class Connection(url: URL, val status: Int, val setCookie: String?) : HttpURLConnection(url) {
		override fun connect() {}
		override fun disconnect() {}
		override fun usingProxy() = false
		override fun getResponseCode() = status
		override fun getHeaderFields() = setCookie?.let { mapOf("Set-Cookie" to listOf(it)) } ?: emptyMap()
		override fun getInputStream() = "{}".byteInputStream()
		override fun getOutputStream() = ByteArrayOutputStream()
	}

	@Test
	fun transportRules() = runBlocking {
		val opened = mutableListOf<Connection>()
		// Each opened connection is kept so the test can inspect its URL and headers.
		fun transport(status: Int = 200, setCookie: String? = null) = HttpsSignInTransport { Connection(it, status, setCookie).also(opened::add) }

		// SERVER without a value, and an AUTHORIZE code of three characters, are refused before
		// any connection opens.
		assertThrows(SeerrSignInFailure::class.java) { runBlocking { transport().request(SERVER, null, "token") } }
		assertThrows(SeerrSignInFailure::class.java) { runBlocking { transport().request(AUTHORIZE, "ABC", "token") } }
		assertTrue(opened.isEmpty())
		transport().request(AUTHORIZE, "ABC123", "token")
		// The code travels as a query parameter and the token in X-Emby-Token.
		assertEquals("https://media.example/QuickConnect/Authorize?code=ABC123", opened.last().url.toString())
		assertEquals("token", opened.last().getRequestProperty("X-Emby-Token"))

		// A 401 answer fails even when it carries a cookie, and no cookie from it is kept.
		val refused = transport(401, "sid=abc; Path=/")
		assertThrows(SeerrSignInFailure::class.java) { runBlocking { refused.request(AUTHENTICATE, "secret", null) } }
		assertEquals(emptyList<String>(), refused.browserCookies())

		val seerr = transport(setCookie = "sid=abc; Domain=requests.example; Path=/")
		seerr.request(AUTHENTICATE, "secret", null)
		// An accepted cookie loses its Domain attribute and gains Secure, HttpOnly and
		// SameSite=Lax.
		assertEquals(listOf("sid=abc; Path=/; Secure; HttpOnly; SameSite=Lax"), seerr.browserCookies())
		seerr.request(ME)
		// Later requests send back only the name=value pair.
		assertEquals("sid=abc", opened.last().getRequestProperty("Cookie"))

		// Refused cookies: another Domain, a Path other than /, a colon in the name, and a quoted
		// value containing a space.
		for (cookie in listOf("sid=abc; Domain=other.example", "sid=abc; Path=/api", "s:id=abc", "sid=\"a b\"")) {
			assertThrows(cookie, SeerrSignInFailure::class.java) { runBlocking { transport(setCookie = cookie).request(AUTHENTICATE, "secret", null) } }
		}
	}
}
