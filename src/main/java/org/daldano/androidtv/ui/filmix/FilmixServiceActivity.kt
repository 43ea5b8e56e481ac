/*
 * Shows a QR-code panel or an in-app WebView for one of three pages, chosen by the "service"
 * intent extra: Seerr, an invitation page, or a subscription page. For Seerr it first tries an
 * automatic sign-in. That step clears WebView cookies, gets cookies through SeerrSignIn for the
 * session captured at creation, installs them for SEERR_URL and then opens the browser; any
 * failure returns to the panel with a message. Each screen replaces the last through
 * setContentView, and disposePage runs before each switch, so at most one job and one WebView are
 * live and cookies and web storage are wiped. The activity closes as soon as the current session
 * differs from the captured one.
 */
package org.daldano.androidtv.ui.filmix

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import kotlin.coroutines.resume

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.daldano.androidtv.R
import org.daldano.androidtv.auth.repository.Session
import org.daldano.androidtv.auth.repository.SessionRepository
import org.koin.android.ext.android.inject

class FilmixServiceActivity : ComponentActivity() {
    private val sessions by inject<SessionRepository>()
    private var browser: WebView? = null
    /**
     * The session captured at creation; sign-in uses it, and any later different session closes
     * the activity.
     */
    private var owner: Session? = null
    /**
     * The running sign-in or manual-open coroutine, cancelled by disposePage.
     */
    private var attempt: Job? = null
    /**
     * Drives the back key: from the browser or progress screen it returns to the panel; from the
     * panel it finishes.
     */
    private var panelVisible = false
    /**
     * Read from the intent on every access; a missing or other extra value selects the
     * subscription page.
     */
    private val seerr get() = intent.getStringExtra("service") == "seerr"
    private val invitation get() = intent.getStringExtra("service") == "invitation"
    /**
     * Used both as the URL to load and as the only host the WebView may navigate to.
     */
    private val destination get() =
        if (seerr) SEERR_URL
        else if (invitation) "https://app.example/web/index.html?filmixInvite=1"
        else "https://billing.example/subscription"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        owner = sessions.currentSession.value
        onBackPressedDispatcher.addCallback(this) {
            if (!panelVisible) showPanel() else finish()
        }
        // A session equal to owner is ignored; any other value, null included when owner was set,
        // wipes the page and finishes.
        lifecycleScope.launch {
            sessions.currentSession.collect { session ->
                if (session != owner) {
                    disposePage()
                    finish()
                }
            }
        }
        if (seerr) openAutomatic() else showPanel()
    }

    /**
     * The job is cancelled first so a pending sign-in cannot call showBrowser after the WebView is
     * destroyed; the cookie removal here does not wait for completion.
     */
    private fun disposePage() {
        attempt?.cancel()
        attempt = null
        browser?.apply {
            stopLoading()
            destroy()
        }
        browser = null
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
    }

    private fun layout() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // Padding values are raw pixels, not dp.
        setPadding(32, 16, 32, 16)
        setBackgroundColor(Color.rgb(10, 16, 28))
    }

    private fun label(value: String, size: Float = 18f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    private fun showPanel(message: String? = null) {
        disposePage()
        panelVisible = true
        val root = layout()
        root.addView(label(
            if (seerr) "Solicitar contenido" else if (invitation) "Invitar a un Amigo" else "Mi suscripci\u00f3n",
            26f,
        ))
        val fallbackMessage = if (seerr) "Contin\u00faa en esta TV o escanea para abrir Seerr en el m\u00f3vil." else if (invitation) "Invita por correo electr\u00f3nico o por WhatsApp. T\u00fa eliges.\nEscanea el QR con tu m\u00f3vil e inicia sesi\u00f3n en tu cuenta Filmix." else "Escanea para gestionar tu suscripci\u00f3n en el m\u00f3vil."
        root.addView(label(message ?: fallbackMessage, 16f))
        root.addView(ImageView(this).apply {
            setImageResource(if (seerr) R.drawable.filmix_seerr else if (invitation) R.drawable.filmix_invitation else R.drawable.filmix_subscription)
            contentDescription = "C\u00f3digo QR para " + destination
        }, LinearLayout.LayoutParams(if (invitation) 280 else 230, if (invitation) 280 else 230))
        root.addView(label(if (invitation) "En el m\u00f3vil podr\u00e1s enviar la bienvenida y el enlace de suscripci\u00f3n por cualquiera de las dos opciones." else destination, 16f))
        if (seerr) root.addView(Button(this).apply {
            text = "Reintentar con mi cuenta Filmix"
            setOnClickListener { openAutomatic() }
        })
        // The manual button is created even for invitations, where it is never added.
        val manual = Button(this).apply {
            text = if (seerr) "Entrar manualmente en Seerr" else "Abrir en esta TV"
            setOnClickListener { openManual() }
        }
        // The invitation panel only offers the QR code, not an in-TV browser.
        if (!invitation) root.addView(manual)
        val close = Button(this).apply {
            text = "Volver a Filmix"
            setOnClickListener { finish() }
        }
        root.addView(close)
        setContentView(root)
        (if (invitation) close else manual).requestFocus()
    }

    /**
     * Suspends until CookieManager reports removal; the resume is skipped if the waiter was
     * already cancelled.
     */
    private suspend fun clearCookies() = suspendCancellableCoroutine<Unit> { continuation ->
        CookieManager.getInstance().removeAllCookies { if (continuation.isActive) continuation.resume(Unit) }
    }

    /**
     * Returns whether the WebView accepted the cookie for SEERR_URL.
     */
    private suspend fun installCookie(cookie: String) = suspendCancellableCoroutine<Boolean> { continuation ->
        CookieManager.getInstance().setCookie(SEERR_URL, cookie) { accepted ->
            if (continuation.isActive) continuation.resume(accepted)
        }
    }

    private fun openAutomatic() {
        disposePage()
        panelVisible = false
        val root = layout()
        root.addView(label("Entrando a Seerr con tu cuenta Filmix\u2026", 24f))
        val cancel = Button(this).apply {
            text = "Cancelar / ver QR"
            setOnClickListener { showPanel() }
        }
        root.addView(cancel)
        setContentView(root)
        cancel.requestFocus()
        attempt = lifecycleScope.launch {
            // A new transport per attempt; the finally block discards its cookies on every exit
            // path, cancellation included.
            val transport = HttpsSignInTransport()
            try {
                clearCookies()
                // With no captured session, the attempt fails with the generic message.
                val session = owner ?: throw SeerrSignInFailure()
                // The lambda is true only while the activity is alive and the captured session is
                // still current.
                val cookies = SeerrSignIn(transport).authenticate(
                    session.serverId, session.userId, session.accessToken,
                ) { !isFinishing && !isDestroyed && sessions.currentSession.value == session }
                CookieManager.getInstance().setAcceptCookie(true)
                // One rejected cookie aborts the whole sign-in.
                cookies.forEach { cookie -> if (!installCookie(cookie)) throw SeerrSignInFailure() }
                // Rechecked after the suspensions above, because the session or the activity may
                // have changed meanwhile.
                if (sessions.currentSession.value != session || isFinishing) throw SeerrSignInFailure()
                showBrowser()
                // Keeps the job alive while the browser is shown, so leaving it through
                // disposePage cancels the job and runs the finally block.
                awaitCancellation()
            } catch (timeout: TimeoutCancellationException) {
                showPanel("Seerr tard\u00f3 demasiado. Puedes reintentar o usar el acceso manual.")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (certificate: SSLException) {
                showPanel("No se pudo validar el certificado HTTPS de Filmix o Seerr. Hay que corregirlo para usar el acceso autom\u00e1tico.")
            } catch (error: Exception) {
                showPanel("No se pudo entrar autom\u00e1ticamente. Comprueba HTTPS, Quick Connect y el permiso de tu cuenta en Seerr; puedes usar el acceso manual.")
            } finally {
                transport.discardCookies()
            }
        }
    }

    /**
     * Waits for the cookie wipe so the manual login starts with no cookies, then opens the browser
     * only if the activity is still alive.
     */
    private fun openManual() {
        disposePage()
        panelVisible = false
        attempt = lifecycleScope.launch {
            clearCookies()
            if (!isFinishing && !isDestroyed) showBrowser()
        }
    }

    private fun showBrowser() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Button(this).apply {
            text = "Volver / ver QR"
            setOnClickListener { showPanel() }
        })
        val web = WebView(this)
        browser = web
        CookieManager.getInstance().apply {
            // Third-party cookies are refused for this WebView.
            setAcceptThirdPartyCookies(web, false)
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            saveFormData = false
        }
        web.webViewClient = object : WebViewClient() {
            // Only HTTPS pages on the destination host, on the default port and without credentials, may load.
            private fun blocked(url: Uri): Boolean {
                return url.scheme != "https" ||
                    url.host != Uri.parse(destination).host ||
                    url.port != -1 && url.port != 443 ||
                    url.userInfo != null
            }

            // This overload serves older WebView versions that call the String form.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                blocked(Uri.parse(url))

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = blocked(request.url)
        }
        web.loadUrl(destination)
        // A height of 0 with weight 1 makes the WebView fill the space below the back button.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        browser?.requestFocus()
    }

    override fun onDestroy() {
        // Cancels the job and destroys the WebView before the activity is torn down.
        disposePage()
        super.onDestroy()
    }
}
