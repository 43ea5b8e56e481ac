package org.daldano.androidtv.ui.startup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.daldano.androidtv.ui.filmix.FilmixActions

/**
 * The TV start: the Filmix actions row on the dark Filmix background. With a D-pad the Compose view takes
 * the window's focus and hands it to its first button.
 */
class TvStartActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent {
			Box(Modifier.fillMaxSize().background(Color(10, 16, 28))) { FilmixActions() }
		}
	}
}
