/*
 * Helpers shared by the Robolectric tests. signIn writes the account straight into the "account"
 * shared preferences, and waitUntil polls while draining the main looper. The view helpers walk
 * the decor view tree to find shown views, Compose semantics nodes, and the texts of both. Tests
 * call signIn before opening a screen that reads the account, then use waitUntil for answers that
 * come from background threads.
 */
package org.daldano.androidtv

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.daldano.androidtv.ui.filmix.FILMIX_URL
import org.daldano.standin.StandInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs the stand-in server's account in through the app's settings, as the sign-in stand-in reads them. */
fun signIn(token: String = StandInServer.account("token"), mayDownload: Boolean = true) {
	// commit, unlike apply, writes synchronously, so the test's next line already sees the new
	// account.
	RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
		.putString("server_address", FILMIX_URL)
		.putString("server_id", StandInServer.account("serverId"))
		.putString("user_id", StandInServer.account("userId"))
		.putString("access_token", token)
		.putBoolean("may_download", mayDownload)
		.commit()
}

/** Runs the main looper until [condition] holds, while work on other threads goes on. */
fun waitUntil(condition: () -> Boolean) {
	// Twenty seconds in all; once that passes, the check fails with "timed out".
	val end = System.currentTimeMillis() + 20_000
	while (!condition()) {
		check(System.currentTimeMillis() < end) { "timed out" }
		// Sleeping lets background threads make progress, and idling then runs whatever they
		// posted to the main thread before the condition is read again.
		Thread.sleep(20)
		shadowOf(Looper.getMainLooper()).idle()
	}
}

/**
 * Depth-first preorder: a view comes before its children, and any view that is not a ViewGroup
 * ends the recursion.
 */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

/**
 * isShown drops views that are hidden themselves or that sit under a hidden or gone ancestor.
 */
inline fun <reified T : View> Activity.views(): List<T> = window.decorView.tree().filterIsInstance<T>().filter { it.isShown }

fun Activity.view(text: String): TextView = views<TextView>().first { it.text.toString() == text }

/**
 * Each Compose host in the tree reports its own nodes; true asks for merged semantics, so a
 * button's text sits on the same node as its click action.
 */
fun Activity.composeNodes() = window.decorView.tree().filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

/** The texts that the screen shows, in views and in Compose. */
fun Activity.texts(): List<String> = views<TextView>().map { it.text.toString() } +
	composeNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

fun Activity.composeClick(text: String) {
	// first throws if no node shows the text, and !! throws if that node's click action is null.
	composeNodes().first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
		.config[SemanticsActions.OnClick].action!!.invoke()
}
