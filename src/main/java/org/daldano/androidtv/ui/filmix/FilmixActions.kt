/*
 * Renders a padded horizontal row of four buttons that start other activities. Three of them open
 * FilmixServiceActivity and differ only in the "service" string extra; the last opens
 * FilmixDownloadActivity with no extra.
 */
package org.daldano.androidtv.ui.filmix

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.daldano.androidtv.ui.base.Text
import org.daldano.androidtv.ui.base.button.Button

@Composable
fun FilmixActions() {
    // Read during composition so the click lambdas can start activities later.
    val context = LocalContext.current
    Row(
        modifier = Modifier.padding(horizontal = 40.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Each pair is the "service" extra value and its button label; list order sets
        // left-to-right button order.
        listOf(
            "seerr" to "Solicitar contenido",
            "subscription" to "Mi suscripción",
            "invitation" to "Invitar a un Amigo",
        ).forEach { (kind, label) ->
            Button(onClick = {
                context.startActivity(
                    Intent(context, FilmixServiceActivity::class.java).putExtra("service", kind)
                )
            }) { Text(label) }
        }
        // Sits after the three service buttons.
        Button(onClick = { context.startActivity(Intent(context, FilmixDownloadActivity::class.java)) }) {
            Text("Mis descargas")
        }
    }
}
