/*
 * Draws a focusable Compose button without a ripple indication. Its focus state, read from the
 * interaction source that clickable also uses, picks the fill and border colours.
 */
package org.daldano.androidtv.ui.base.button

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Takes D-pad focus; OK, Enter or a tap clicks it. The focused button is bright blue with a white edge,
 * the others a muted blue, so white text stays readable on both.
 */
@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
	// remember keeps one interaction source across recompositions; a fresh one on each pass would
	// lose the focus state read below.
	val interaction = remember { MutableInteractionSource() }
	// Recomposes the box each time focus enters or leaves it.
	val focused by interaction.collectIsFocusedAsState()
	val shape = RoundedCornerShape(8.dp)
	// Modifier order matters here. Background and border take the full outer size, clickable then
	// covers that same area, and padding comes last so it insets only the content. The transparent
	// border when unfocused keeps the size from shifting on focus.
	Box(
		modifier
			.background(if (focused) Color(0xFF2F6FEB) else Color(0xFF26324A), shape)
			.border(2.dp, if (focused) Color.White else Color.Transparent, shape)
			.clickable(interactionSource = interaction, indication = null, onClick = onClick)
			.padding(horizontal = 20.dp, vertical = 12.dp),
	) { content() }
}
