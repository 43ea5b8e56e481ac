/*
 * Shows the server's mobile web site in a full-screen WebView, with a thin progress bar and a
 * downloads button laid over it. Every link the page follows goes through route, which keeps
 * same-host https pages inside the WebView. When the page asks for full-screen video, the view it
 * supplies is shown and the system bars are hidden; closeFullScreen undoes this and is reached
 * from onHideCustomView, back and onDestroy. Root padding depends on whether fullScreenView is
 * set, so each toggle requests a new insets pass after updating that field. Page downloads are
 * checked against the server and handed to FilmixDownloadActivity as intent extras.
 */
package org.daldano.androidtv.ui.filmix

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class FilmixMobileActivity : ComponentActivity() {
	private lateinit var root: FrameLayout
	private lateinit var page: WebView
	private lateinit var progress: ProgressBar
	private lateinit var downloadsButton: Button
	private var fullScreenView: View? = null
	private var fullScreenCallback: WebChromeClient.CustomViewCallback? = null

	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		WindowCompat.setDecorFitsSystemWindows(window, false)
		root = FrameLayout(this)
		// Root is padded by the system bars and the display cutout only while no full-screen view
		// is shown, so video can fill the screen edge to edge. The insets are then returned as
		// consumed, so child views do not pad a second time.
		ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
			val types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
			val insets = windowInsets.getInsets(types)
			if (fullScreenView == null) view.setPadding(insets.left, insets.top, insets.right, insets.bottom) else view.setPadding(0, 0, 0, 0)
			WindowInsetsCompat.Builder(windowInsets).setInsets(types, androidx.core.graphics.Insets.NONE).build()
		}
		page = WebView(this).apply {
			settings.javaScriptEnabled = true
			settings.domStorageEnabled = true
			settings.allowFileAccess = false
			settings.allowContentAccess = false
			settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
			settings.mediaPlaybackRequiresUserGesture = true
			settings.setSupportZoom(false)
			webViewClient = object : WebViewClient() {
				// Both overloads delegate to route, and a true result stops the WebView from
				// loading the URL; the String overload covers older platform versions.
				override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = route(request.url)
				@Suppress("DEPRECATION")
				override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = route(Uri.parse(url))
			}
			webChromeClient = object : WebChromeClient() {
				override fun onProgressChanged(view: WebView, newProgress: Int) {
					// The bar stays visible while loading and disappears at 100; for example, 40
					// shows it 40% full.
					this@FilmixMobileActivity.progress.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
					this@FilmixMobileActivity.progress.progress = newProgress
				}
				override fun onShowCustomView(view: View, callback: CustomViewCallback) {
					// Only one custom view is kept at a time, so a second request is refused by
					// reporting it hidden at once. This keeps fullScreenView and
					// fullScreenCallback paired.
					if (fullScreenView != null) { callback.onCustomViewHidden(); return }
					fullScreenView = view
					fullScreenCallback = callback
					root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
					page.visibility = View.GONE
					downloadsButton.visibility = View.GONE
					this@FilmixMobileActivity.progress.visibility = View.GONE
					WindowCompat.getInsetsController(window, root).hide(WindowInsetsCompat.Type.systemBars())
					// Re-running the insets listener after fullScreenView is set drops the root
					// padding to zero.
					ViewCompat.requestApplyInsets(root)
				}
				override fun onHideCustomView() {
					closeFullScreen()
				}
			}
			setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
				if (!FilmixDownloadPolicy.sameServer(url, SERVER)) {
					Toast.makeText(this@FilmixMobileActivity, "La dirección de descarga no pertenece al servidor Filmix.", Toast.LENGTH_LONG).show()
					return@setDownloadListener
				}
				val filename = FilmixDownloadPolicy.filename(URLUtil.guessFileName(url, contentDisposition, mimeType))
				// The WebView's cookies for this URL are passed along so the download can be
				// requested with the same site session.
				startActivity(Intent(this@FilmixMobileActivity, FilmixDownloadActivity::class.java)
					.putExtra("url", url).putExtra("server", SERVER).putExtra("filename", filename)
					.putExtra("mime", mimeType).putExtra("userAgent", userAgent).putExtra("cookies", CookieManager.getInstance().getCookie(url)))
			}
		}
		progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; isIndeterminate = false }
		root.setBackgroundColor(Color.BLACK)
		root.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		// The progress bar is 4 pixels high and is added after the page, so it draws across the
		// top of the page.
		root.addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 4))
		downloadsButton = Button(this).apply {
			text = "Mis descargas"
			setOnClickListener { startActivity(Intent(this@FilmixMobileActivity, FilmixDownloadActivity::class.java)) }
		}
		// The button is added last so it stays above the page, anchored to the bottom-right
		// corner.
		root.addView(downloadsButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply { setMargins(8, 8, 12, 8) })
		setContentView(root)
		onBackPressedDispatcher.addCallback(this) {
			// Back first leaves full screen, then walks the WebView history, and only finishes the
			// activity when neither applies.
			when {
				fullScreenView != null -> closeFullScreen()
				page.canGoBack() -> page.goBack()
				else -> finish()
			}
		}
		// A fresh start opens the /web/ path; after recreation, the saved WebView history is
		// restored instead.
		if (savedInstanceState == null) page.loadUrl("$SERVER/web/") else page.restoreState(savedInstanceState)
	}

	// Pages on the server stay in the WebView; other https links open externally, everything else is blocked
	private fun route(uri: Uri): Boolean {
		if (uri.scheme == "https" && uri.host.equals(Uri.parse(SERVER).host, ignoreCase = true)) return false
		// An https link to another host is handed to whichever app can view it, and runCatching
		// swallows the failure when none can. Non-https schemes, including http on the same host,
		// fall through and are blocked.
		if (uri.scheme == "https") runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
		return true
	}

	private fun closeFullScreen() {
		fullScreenView?.let(root::removeView)
		fullScreenView = null
		// The callback is told only after the custom view has been removed, so the page learns it
		// has left full screen.
		fullScreenCallback?.onCustomViewHidden()
		fullScreenCallback = null
		page.visibility = View.VISIBLE
		downloadsButton.visibility = View.VISIBLE
		WindowCompat.getInsetsController(window, root).show(WindowInsetsCompat.Type.systemBars())
		ViewCompat.requestApplyInsets(root)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		page.saveState(outState)
		super.onSaveInstanceState(outState)
	}
	override fun onPause() { page.onPause(); super.onPause() }
	override fun onResume() { super.onResume(); page.onResume() }
	override fun onDestroy() {
		// Full screen is closed first so the page's callback is notified. The WebView is then
		// detached from its parent before it is destroyed.
		if (fullScreenView != null) closeFullScreen()
		(page.parent as? ViewGroup)?.removeView(page)
		page.destroy()
		super.onDestroy()
	}

	private companion object {
		const val SERVER = "https://filmix.example"
	}
}
