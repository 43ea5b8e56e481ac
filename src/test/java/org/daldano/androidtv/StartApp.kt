/*
 * Boots the app under Robolectric as a printout rather than a check. For each of the launcher and
 * leanback launcher categories it resolves the activity the manifest declares and runs it through
 * full setup. It then drains the main looper and prints the class name, the last URL loaded by
 * each shown WebView, and every visible text.
 */
package org.daldano.androidtv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here: launches the phone launcher and the TV start that the
 * manifest declares, lets each settle and prints what it shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
	@Test
	fun start() {
		val app = RuntimeEnvironment.getApplication()
		for (category in listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
			val launch = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.packageName)
			// single() fails the run when a category matches no activity or more than one.
			val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
			@Suppress("UNCHECKED_CAST")
			val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, launch.setClassName(app, info.name)).setup().get()
			shadowOf(Looper.getMainLooper()).idle()
			println("== $category: ${info.name}")
			activity.views<WebView>().forEach { println("   page: " + shadowOf(it).lastLoadedUrl) }
			activity.texts().forEach { println("   $it") }
		}
	}
}
