/*
 * Sets Compose content made of one full-screen dark box that holds FilmixActions. It moves focus
 * into that box once, on the first composition, so the D-pad has a starting point without any
 * touch input.
 */
package org.daldano.androidtv.ui.startup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import org.daldano.androidtv.ui.filmix.FilmixActions

/** The TV start: the Filmix actions row on the dark Filmix background, its first button focused. */
class TvStartActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent {
			// Focus asked of the group goes to its first button.
			val row = remember { FocusRequester() }
			// focusRequester must come before focusGroup so that the request targets the group,
			// which hands focus on to its first focusable child.
			Box(Modifier.fillMaxSize().background(Color(10, 16, 28)).focusRequester(row).focusGroup()) { FilmixActions() }
			// LaunchedEffect(Unit) runs once, after the first composition, when the requester is
			// already attached; requesting focus during composition would throw because the
			// requester is not yet initialised.
			LaunchedEffect(Unit) { row.requestFocus() }
		}
	}
}
