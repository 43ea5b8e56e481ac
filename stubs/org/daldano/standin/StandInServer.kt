// Stand-in for the media server (FILMIX_URL) and Seerr (SEERR_URL), which cannot be had here: one HTTPS server
// on 127.0.0.1:443 that answers for both hosts by the Host header, doing their sign-in and item work for real.
// Its account and items come from standin.json beside this file; its key, target/standin.p12, is made by
// build-android.sh. Start it by hand as the README shows.
package org.daldano.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.daldano.androidtv.ui.filmix.FILMIX_URL
import org.daldano.androidtv.ui.filmix.SEERR_URL

object StandInServer {
	val data = Json.parseToJsonElement(File("stubs/org/daldano/standin/standin.json").readText()).jsonObject
	fun account(name: String) = data.getValue(name).jsonPrimitive.content

	private class QuickConnect(val secret: String, var authorized: Boolean = false)

	private val random = SecureRandom()
	private val codes = ConcurrentHashMap<String, QuickConnect>()
	private val sessions = ConcurrentHashMap.newKeySet<String>()
	private var server: HttpsServer? = null

	@JvmStatic
	fun main(args: Array<String>) = start()

	@Synchronized
	fun start() {
		if (server != null) return
		val password = "changeit".toCharArray()
		val keys = KeyStore.getInstance("PKCS12").apply { File("target/standin.p12").inputStream().use { load(it, password) } }
		val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
		server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
			httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
			executor = Executors.newCachedThreadPool()
			createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
			start()
		}
	}

	private fun answer(exchange: HttpExchange) {
		val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
		val route = exchange.requestMethod + " " + exchange.requestURI.path
		val (status, body) = when (host) {
			URI(FILMIX_URL).host -> media(exchange, route)
			URI(SEERR_URL).host -> seerr(exchange, route)
			else -> 404 to ""
		}
		val bytes = body.toByteArray()
		exchange.responseHeaders.add("Content-Type", "application/json")
		exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
		if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
	}

	private fun media(exchange: HttpExchange, route: String): Pair<Int, String> {
		if (route == "GET /System/Info/Public") return 200 to buildJsonObject { put("Id", account("serverId")) }.toString()
		if (exchange.requestHeaders.getFirst("X-Emby-Token") != account("token")) return 401 to ""
		if (route == "POST /QuickConnect/Authorize") {
			val code = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("code=") }?.substringAfter('=')
			val pending = codes[code] ?: return 404 to ""
			pending.authorized = true
			return 200 to "true"
		}
		val path = route.removePrefix("GET /Items/").split('/')
		val item = data.getValue("items").jsonArray.map { it.jsonObject }.firstOrNull { it["Id"]?.jsonPrimitive?.content == path[0] }
		return when {
			!route.startsWith("GET /Items/") || item == null || path.size > 2 -> 404 to ""
			path.size == 1 -> 200 to item.toString()
			path[1] != "Download" -> 404 to ""
			!data.getValue("mayDownload").jsonPrimitive.boolean -> 403 to ""
			// The stand-in has no media files: the download is the item's own description.
			else -> 200 to item.toString()
		}
	}

	private fun seerr(exchange: HttpExchange, route: String): Pair<Int, String> {
		val user = buildJsonObject { put("jellyfinUserId", account("userId")) }.toString()
		return when (route) {
			"POST /api/v1/auth/jellyfin/quickconnect/initiate" -> {
				val alphabet = ('A'..'Z') + ('0'..'9')
				val code = String(CharArray(6) { alphabet[random.nextInt(alphabet.size)] })
				val secret = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
				codes[code] = QuickConnect(secret)
				200 to buildJsonObject { put("code", code); put("secret", secret) }.toString()
			}
			"POST /api/v1/auth/jellyfin/quickconnect/authenticate" -> {
				val secret = runCatching { Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject["secret"]?.jsonPrimitive?.content }.getOrNull()
				val code = codes.entries.firstOrNull { it.value.secret == secret && it.value.authorized }?.key ?: return 403 to ""
				codes.remove(code)
				val session = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
				sessions += session
				exchange.responseHeaders.add("Set-Cookie", "connect.sid=$session; Path=/; HttpOnly; Secure")
				200 to user
			}
			"GET /api/v1/auth/me" -> {
				val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
				if (cookies.any { it.startsWith("connect.sid=") && it.substringAfter('=') in sessions }) 200 to user else 403 to ""
			}
			else -> 404 to ""
		}
	}
}
