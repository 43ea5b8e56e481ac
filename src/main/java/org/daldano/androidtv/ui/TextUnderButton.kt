/*
 * Builds a classic-view action tile: a vertical LinearLayout, centred horizontally, holding a
 * square ImageButton with a white caption under it. The label is also the button's content
 * description, so accessibility services and tests can find the button by it.
 */
package org.daldano.androidtv.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

object TextUnderButton {
	/** An image button of [buttonSize] px, its image inset by [padding] px, with [label] under it. */
	@JvmStatic
	fun create(context: Context, imageResource: Int, buttonSize: Int, padding: Int, label: String, onClick: () -> Unit): View =
		LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.CENTER_HORIZONTAL
			// Only the ImageButton gets the click listener; the caption and the layout just
			// surround it.
			addView(ImageButton(context).apply {
				setImageResource(imageResource)
				setPadding(padding, padding, padding, padding)
				contentDescription = label
				setOnClickListener { onClick() }
			}, LinearLayout.LayoutParams(buttonSize, buttonSize))
			addView(TextView(context).apply {
				text = label
				setTextColor(Color.WHITE)
				gravity = Gravity.CENTER
			})
		}
}
