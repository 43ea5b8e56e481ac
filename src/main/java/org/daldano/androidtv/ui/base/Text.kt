/*
 * Gives Compose screens one fixed text style, BasicText in white at 18sp, so callers choose only
 * the string and its modifier.
 */
package org.daldano.androidtv.ui.base

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** White text, readable on the dark Filmix screens. */
@Composable
fun Text(text: String, modifier: Modifier = Modifier) {
	BasicText(text, modifier, style = TextStyle(color = Color.White, fontSize = 18.sp))
}
