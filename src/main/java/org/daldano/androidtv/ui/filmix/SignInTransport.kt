/*
 * Makes one endpoint call and returns its body. It also exposes the browser cookies.
 */
package org.daldano.androidtv.ui.filmix

internal interface SignInTransport {
    suspend fun request(endpoint: SignInEndpoint, value: String? = null, token: String? = null): String

    fun browserCookies(): List<String>
}
