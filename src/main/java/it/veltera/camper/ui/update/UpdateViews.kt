/*
 * Shows available app updates in two Compose forms: a dismissible banner for an optional update
 * and a full screen for a required one. Both read the version name, release notes and download URL
 * from the matching UpdateState case. Both hand that URL to the platform URI handler, so the
 * download happens outside the app. Hiding the banner is left to the caller through onDismiss.
 */
package it.veltera.camper.ui.update

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.veltera.camper.R
import it.veltera.camper.ui.theme.VelteraColors
import it.veltera.camper.update.UpdateState

/**
 * Banner fuer "Update verfuegbar" in der App.
 */
@Composable
fun UpdateBanner(
    update: UpdateState.Available,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The handler is read once during composition so the click lambda below can open the download
    // URL later without touching composition locals.
    val uri = LocalUriHandler.current
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)),
    ) {
        // Padding takes start, top, end and bottom in that order. The smaller end and bottom
        // values allow for the inner padding that the text buttons in the last row already add.
        Column(modifier = Modifier.padding(16.dp, 12.dp, 8.dp, 4.dp)) {
            Text(
                text = "// update",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = "Version ${update.versionName} ist da",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // Blank notes, whether empty or only whitespace, add no line at all. Otherwise the
            // notes are cut to two lines with an ellipsis, so a long changelog cannot grow the
            // banner.
            if (update.notes.isNotBlank()) {
                Text(
                    text = update.notes,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Only calls the callback; the banner stays on screen until the caller stops
                // composing it.
                TextButton(onClick = onDismiss) { Text(text = "Später") }
                // Opening the link does not call onDismiss, so the banner remains visible after
                // the download starts.
                TextButton(onClick = { uri.openUri(update.downloadUrl) }) { Text(text = "Laden") }
            }
        }
    }
}

/**
 * Erzwungenes Update: die laufende Version wird nicht mehr unterstuetzt,
 * die neue APK wird nur geladen und dann manuell installiert.
 */
@Composable
fun UpdateRequiredScreen(
    update: UpdateState.Required,
    modifier: Modifier = Modifier,
) {
    // Unlike the banner there is no dismiss callback, so the download button is the only action on
    // this screen.
    val uri = LocalUriHandler.current
    // Padding is applied after verticalScroll, so it sits inside the scrolling content and moves
    // with it. spacedBy puts 16dp between children, so logo to label is 16 + 8 (the Spacer) + 16 =
    // 40dp.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(24.dp, 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A null contentDescription marks the logo as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(R.drawable.logo_mark),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "// update",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = "Bitte aktualisieren",
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = "Diese Version der App funktioniert nicht mehr mit dem Service. " +
                "Lade Version ${update.versionName} und installiere sie über diese hier, " +
                "deine Anmeldung bleibt erhalten.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Notes are not limited in lines here; a long text makes the column taller, and the scroll
        // modifier keeps the button reachable.
        if (update.notes.isNotBlank()) {
            Text(
                text = update.notes,
                style = MaterialTheme.typography.bodySmall,
                color = VelteraColors.textSubtle,
            )
        }
        // The full width and 52dp height make this the most prominent element on the screen.
        Button(
            onClick = { uri.openUri(update.downloadUrl) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            Text(text = "Version ${update.versionName} laden")
        }
        // Hinweis auf die Freigabe, mit der der Browser APKs installieren darf.
        Text(
            text = "Android fragt beim ersten Mal, ob der Browser Apps installieren darf. " +
                "Das musst du erlauben.",
            style = MaterialTheme.typography.bodySmall,
            color = VelteraColors.textSubtle,
        )
    }
}
