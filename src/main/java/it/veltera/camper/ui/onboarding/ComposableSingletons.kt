package it.veltera.camper.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Feste Beschriftungen für die Textfeld- und Button-Inhalte des Onboardings. */
internal object ComposableSingletons {
    /**
     * A single shared instance in the object, so every use passes the same lambda.
     */
    val lambda155146118: @Composable RowScope.() -> Unit = {
        Text("Erneut prüfen")
    }

    val lambda874025720: @Composable RowScope.() -> Unit = {
        Text("Mail erneut senden")
    }

    val lambda944557190: @Composable () -> Unit = {
        Text("E-Mail-Adresse")
    }
}
