/*
 * Defines the app's Material 3 look: a light color scheme built from the VelteraColors palette, a
 * set of rounded corner shapes, and the Typography from this package, all handed to MaterialTheme
 * by VelteraITCamperTheme. Screens wrapped in that composable read these values through
 * MaterialTheme, so changing a role or radius here changes every component that uses it.
 */
package it.veltera.camper.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Maps palette entries onto Material roles, and many roles share one color.
 * VelteraColors.background serves as background, surface, surfaceDim and surfaceContainerLowest,
 * and also as the content color on primary, secondary, tertiary and error. Container tiers climb
 * from surfaceLow through surface and surfaceRaised to surfaceHighest.
 */
private val ColorScheme =
    lightColorScheme(
        primary = VelteraColors.accent,
        onPrimary = VelteraColors.background,
        primaryContainer = VelteraColors.accentContainer,
        onPrimaryContainer = VelteraColors.accentHover,
        inversePrimary = VelteraColors.logo,
        secondary = VelteraColors.textMuted,
        onSecondary = VelteraColors.background,
        secondaryContainer = VelteraColors.accentContainer,
        onSecondaryContainer = VelteraColors.accentHover,
        tertiary = VelteraColors.online,
        onTertiary = VelteraColors.background,
        tertiaryContainer = VelteraColors.onlineContainer,
        onTertiaryContainer = VelteraColors.online,
        background = VelteraColors.background,
        onBackground = VelteraColors.text,
        surface = VelteraColors.background,
        onSurface = VelteraColors.text,
        surfaceVariant = VelteraColors.surfaceRaised,
        onSurfaceVariant = VelteraColors.textMuted,
        surfaceTint = VelteraColors.accent,
        inverseSurface = VelteraColors.text,
        inverseOnSurface = VelteraColors.background,
        error = VelteraColors.error,
        onError = VelteraColors.background,
        errorContainer = VelteraColors.errorSurface,
        onErrorContainer = VelteraColors.errorText,
        outline = VelteraColors.borderStrong,
        outlineVariant = VelteraColors.border,
        surfaceBright = VelteraColors.border,
        surfaceDim = VelteraColors.background,
        surfaceContainerLowest = VelteraColors.background,
        surfaceContainerLow = VelteraColors.surfaceLow,
        surfaceContainer = VelteraColors.surface,
        surfaceContainerHigh = VelteraColors.surfaceRaised,
        surfaceContainerHighest = VelteraColors.surfaceHighest,
    )

/**
 * Corner radii grow with component size, from 6dp for extraSmall to 24dp for extraLarge.
 */
private val Shapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

@Composable
fun VelteraITCamperTheme(
    content: @Composable () -> Unit,
) {
    // Typography here is the top-level value from Type.kt in the same package.
    MaterialTheme(
        colorScheme = ColorScheme,
        shapes = Shapes,
        typography = Typography,
        content = content,
    )
}
