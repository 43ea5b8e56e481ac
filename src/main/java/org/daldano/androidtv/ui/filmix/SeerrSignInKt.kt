package org.daldano.androidtv.ui.filmix

import java.util.Locale
import java.util.UUID

internal const val FILMIX_URL = "https://media.example"

internal const val SEERR_URL = "https://requests.example"

/**
 * Ignores dashes and case, so a dashless Id matches; null never does.
 */
internal fun sameJellyfinId(value: String?, expected: UUID): Boolean = value
    ?.replace("-", "")
    ?.lowercase(Locale.ROOT) == expected.toString().replace("-", "")
