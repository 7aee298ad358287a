/*
 * Holds the app's fixed colors in one object, each a Compose Color built from a 32-bit ARGB
 * literal.
 */
package it.veltera.camper.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's one palette: dark surfaces under the dark system bars, light text on them. */
object VelteraColors {
    /**
     * The leading FF byte of every literal here is the alpha, so all these colors are fully
     * opaque.
     */
    val accent = Color(0xFF5EB4F0)
    val accentContainer = Color(0xFF163247)
    val accentHover = Color(0xFF9BD0F6)
    val logo = Color(0xFF3A8FCC)
    val background = Color(0xFF101418)
    val surface = Color(0xFF181D22)
    val surfaceLow = Color(0xFF14191D)
    val surfaceRaised = Color(0xFF20272D)
    val surfaceHighest = Color(0xFF2A3239)
    val text = Color(0xFFE9EDF0)
    val textMuted = Color(0xFFB6C0C8)
    val textSubtle = Color(0xFF8D99A3)
    val online = Color(0xFF4CC38A)
    val onlineContainer = Color(0xFF15382A)
    val error = Color(0xFFF06A6A)
    val errorSurface = Color(0xFF3A1A1C)
    val errorText = Color(0xFFFFB8B3)
    val border = Color(0xFF2C343B)
    val borderStrong = Color(0xFF46515B)
}
