/*
 * The one exception every sign-in step throws, with a fixed Spanish message.
 */
package org.daldano.androidtv.ui.filmix

internal class SeerrSignInFailure : Exception("No se pudo autorizar Seerr con la cuenta actual.")
