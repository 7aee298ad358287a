/*
 * Provides fixed German composable lambdas for onboarding: two button bodies run with a RowScope
 * receiver and one label, each rendering a single Text.
 */
package it.veltera.camper.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Feste Beschriftungen für die Textfeld- und Button-Inhalte des Onboardings. */
internal object ComposableSingletons {
    val checkAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text("Erneut prüfen")
    }

    val resendMailButtonContent: @Composable RowScope.() -> Unit = {
        Text("Mail erneut senden")
    }

    /**
     * Has no RowScope receiver, unlike the two button bodies above.
     */
    val emailFieldLabel: @Composable () -> Unit = {
        Text("E-Mail-Adresse")
    }
}
