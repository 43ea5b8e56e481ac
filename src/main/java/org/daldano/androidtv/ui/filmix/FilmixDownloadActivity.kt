/*
 * Lets the user save a video named by intent extras into the device's Downloads folder through the
 * system DownloadManager, and lists recent downloads as buttons. onCreate builds the layout and,
 * when a "url" extra exists and nothing is queued yet, offers a save button. Clicking it checks
 * the legacy storage permission on Android 9 and earlier, then enqueue validates the URL against
 * the "server" extra and submits the request. The queued flag is saved across recreation. onStart
 * and onStop start and stop the periodic rebuild of the list on the main looper.
 */
package org.daldano.androidtv.ui.filmix

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.UUID

class FilmixDownloadActivity : ComponentActivity() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Registered as a property initializer because the launcher must exist before the activity
   * starts. A grant calls enqueue directly, and a denial only shows a message; message is already
   * set by then because the request is launched from a click after onCreate.
   */
  private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) enqueue() else message.text = "No se inició la descarga: falta permiso para guardar en Descargas." }
  private lateinit var message: TextView
  private lateinit var rows: LinearLayout
  /**
   * Becomes true only after DownloadManager accepts a request. It stops enqueue from submitting a
   * second copy and stops onCreate from offering the button again.
   */
  private var queued = false
  // Refreshes the download list every two seconds while the activity is visible.
  private val refresh = object : Runnable { override fun run() { showDownloads(); handler.postDelayed(this, 2_000) } }

  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    // Restoring the flag after recreation, such as a rotation, keeps the save button hidden once a
    // download was started.
    queued = saved?.getBoolean("queued") ?: false
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 24, 28, 24); setBackgroundColor(Color.rgb(13, 19, 33)) }
    root.addView(label("Filmix · Mis descargas")); message = label("Los archivos se guardan en la carpeta Descargas de este dispositivo."); root.addView(message)
    if (intent.getStringExtra("url") != null && !queued) {
      root.addView(label(intent.getStringExtra("filename") ?: "Filmix-video"))
      val button = Button(this).apply { text = "Guardar en este dispositivo" }
      button.setOnClickListener {
        button.isEnabled = false
        // The permission is checked only up to API 28. The button is re-enabled at once because
        // the result arrives asynchronously and the callback calls enqueue itself.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); button.isEnabled = true; return@setOnClickListener }
        enqueue()
        // Stays enabled when enqueue returned early or failed, so the user can try again.
        button.isEnabled = !queued
      }
      root.addView(button)
    }
    rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(ScrollView(this).apply { addView(rows) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    root.addView(Button(this).apply { text = "Volver"; setOnClickListener { finish() } }); setContentView(root)
  }
  private fun label(text: String) = TextView(this).apply { this.text = text; textSize = 19f; setTextColor(Color.WHITE); setPadding(0, 12, 0, 12) }
  private fun manager() = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  private fun enqueue() {
    if (queued) return
    // Quietly does nothing when either extra is missing.
    val url = intent.getStringExtra("url") ?: return; val server = intent.getStringExtra("server") ?: return
    if (!FilmixDownloadPolicy.sameServer(url, server)) { message.text = "La dirección de descarga no pertenece al servidor Filmix."; return }
    try {
      // A random suffix before the extension keeps each saved file name unique.
      val base = FilmixDownloadPolicy.filename(intent.getStringExtra("filename") ?: "Filmix-video"); val ext = base.lastIndexOf('.').takeIf { it > 0 }; val suffix = "-${UUID.randomUUID().toString().take(8)}"; val unique = if (ext == null) base + suffix else base.substring(0, ext) + suffix + base.substring(ext)
      val req = DownloadManager.Request(Uri.parse(url)).setTitle(unique).setDescription("Descarga de Filmix").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, unique)
      intent.getStringExtra("mime")?.takeIf { it.isNotBlank() }?.let(req::setMimeType)
      // Each optional extra becomes its header only when it is non-blank and has no CR or LF. A
      // value with a line break is dropped, so it cannot add extra header lines.
      listOf("token" to "X-Emby-Token", "cookies" to "Cookie", "userAgent" to "User-Agent").forEach { (extra, header) -> intent.getStringExtra(extra)?.takeIf { it.isNotBlank() && "\r" !in it && "\n" !in it }?.let { req.addRequestHeader(header, it) } }
      manager().enqueue(req); queued = true; message.text = "Descarga iniciada. Puedes volver a Filmix mientras se guarda el archivo."; showDownloads()
    } catch (e: Exception) { message.text = "No se pudo iniciar la descarga. Comprueba el espacio libre y que el gestor de descargas del dispositivo esté habilitado." }
  }
  private fun showDownloads() {
    val focusedTag = rows.findFocus()?.tag
    rows.removeAllViews()
    try {
      manager().query(DownloadManager.Query()).use { cursor ->
        var shown = 0; while (cursor.moveToNext() && shown++ < 25) {
          val id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
          val title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)) ?: "Archivo"; val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
          // Progress is integer math: 512 of 2048 bytes gives 25 %. An unknown total of 0 or less
          // shows no percentage, and any status not listed shows as queued.
          val state = when (status) { DownloadManager.STATUS_RUNNING -> { val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)); val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)); if (total > 0) "Descargando ${(done * 100 / total).coerceIn(0, 100)} %" else "Descargando" }; DownloadManager.STATUS_PAUSED -> "En pausa"; DownloadManager.STATUS_PENDING -> "En cola"; DownloadManager.STATUS_SUCCESSFUL -> "Guardado · Abrir"; DownloadManager.STATUS_FAILED -> "Falló: revisa el espacio, la conexión y el permiso de descarga de tu cuenta"; else -> "En cola" }
          rows.addView(Button(this).apply { tag = id; text = "$title\n$state"; gravity = Gravity.START; isEnabled = status == DownloadManager.STATUS_SUCCESSFUL; setOnClickListener { try { val uri = manager().getUriForDownloadedFile(id) ?: return@setOnClickListener; startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, manager().getMimeTypeForDownloadedFile(id) ?: "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } catch (e: Exception) { message.text = "El archivo está guardado en Descargas. Instala o utiliza un reproductor compatible para abrirlo." } } })
        }
      }
      focusedTag?.let { rows.findViewWithTag<Button>(it)?.requestFocus() }
    } catch (e: Exception) { message.text = "Este dispositivo no permite consultar el gestor de descargas." }
  }
  override fun onStart() { super.onStart(); handler.post(refresh) }
  /**
   * Callbacks are removed before super, so the two-second refresh stops while the activity is not
   * visible.
   */
  override fun onStop() { handler.removeCallbacks(refresh); super.onStop() }
  override fun onSaveInstanceState(out: Bundle) { out.putBoolean("queued", queued); super.onSaveInstanceState(out) }
}
