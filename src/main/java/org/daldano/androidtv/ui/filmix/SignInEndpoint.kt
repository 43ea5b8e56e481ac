/*
 * Lists the five sign-in calls in the order SeerrSignIn makes them. Each gives the target server,
 * the path and the HTTP method.
 */
package org.daldano.androidtv.ui.filmix

internal enum class SignInEndpoint(val base: String, val path: String, val method: String) {
    SERVER(FILMIX_URL, "/System/Info/Public", "GET"),
    INITIATE(SEERR_URL, "/api/v1/auth/jellyfin/quickconnect/initiate", "POST"),
    AUTHORIZE(FILMIX_URL, "/QuickConnect/Authorize", "POST"),
    AUTHENTICATE(SEERR_URL, "/api/v1/auth/jellyfin/quickconnect/authenticate", "POST"),
    ME(SEERR_URL, "/api/v1/auth/me", "GET"),
}
