/*
 * Holds one item together with the ordered list of action views that callers add for it.
 */
package org.daldano.androidtv.ui.itemdetail

import android.view.View
import org.daldano.sdk.model.api.BaseItemDto

/** The details row of one item: the item and the action views shown under it. */
class MyDetailsOverviewRow(val item: BaseItemDto) {
	val actions = mutableListOf<View>()

	fun addAction(action: View) {
		actions += action
	}
}
