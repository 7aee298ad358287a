/*
 * Builds the app's type scale from two variable fonts. Each family holds one entry per listed
 * weight. Typography restyles every Material default style, using the sans family for display,
 * headline, title and body text and the mono family for labels. Both families must be initialized
 * before Typography, which reads them through sans and mono.
 */
package it.veltera.camper.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import it.veltera.camper.R

/**
 * Offers weights 300 to 700 in steps of 100, and the scale below asks for 400, 600 and 700.
 */
val SansFamily: FontFamily = variable(
    R.font.space_grotesk,
    300,
    400,
    500,
    600,
    700,
)

val MonoFamily: FontFamily = variable(
    R.font.jetbrains_mono,
    400,
    500,
    600,
    700,
)

/**
 * Material's stock styles, kept so sizes and line heights carry through the copies below.
 */
private val defaults = Typography()

/**
 * Top-level values in a file initialize in declaration order, so moving this above SansFamily or
 * MonoFamily would copy styles with an uninitialized family.
 */
val Typography = Typography(
    displayLarge = defaults.displayLarge.sans(FontWeight.Bold, letterSpacing = (-0.02f)),
    displayMedium = defaults.displayMedium.sans(FontWeight.Bold, letterSpacing = (-0.02f)),
    displaySmall = defaults.displaySmall.sans(FontWeight.Bold, letterSpacing = (-0.02f)),
    headlineLarge = defaults.headlineLarge.sans(FontWeight.Bold, letterSpacing = (-0.02f)),
    headlineMedium = defaults.headlineMedium.sans(FontWeight.Bold, letterSpacing = (-0.02f)),
    headlineSmall = defaults.headlineSmall.sans(FontWeight.Bold, letterSpacing = (-0.02f)),
    titleLarge = defaults.titleLarge.sans(FontWeight.Bold, letterSpacing = (-0.01f)),
    titleMedium = defaults.titleMedium.sans(FontWeight.SemiBold),
    titleSmall = defaults.titleSmall.sans(FontWeight.SemiBold),
    bodyLarge = defaults.bodyLarge.sans(FontWeight.Normal),
    bodyMedium = defaults.bodyMedium.sans(FontWeight.Normal),
    bodySmall = defaults.bodySmall.sans(FontWeight.Normal),
    labelLarge = defaults.labelLarge.mono(FontWeight.SemiBold, size = 14),
    labelMedium = defaults.labelMedium.mono(FontWeight.Medium, size = 13),
    labelSmall = defaults.labelSmall.mono(FontWeight.Medium, size = 11),
)

// One font entry per weight, each pinning the variable font's weight axis.
private fun variable(
    resource: Int,
    vararg weights: Int,
): FontFamily = FontFamily(
    weights.map { weight ->
        Font(
            resId = resource,
            weight = FontWeight(weight),
            variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
        )
    },
)

/**
 * Keeps the default size and line height. Letter spacing is in em, so -0.02 on a 40sp style
 * tightens it by 0.8sp, and the 0 default resets any stock tracking.
 */
private fun TextStyle.sans(
    weight: FontWeight,
    letterSpacing: Float = 0f,
): TextStyle = copy(
    fontFamily = SansFamily,
    fontWeight = weight,
    letterSpacing = letterSpacing.em,
)

/**
 * Replaces the stock label size with a fixed sp value and zeroes tracking, leaving line height
 * from the default.
 */
private fun TextStyle.mono(
    weight: FontWeight,
    size: Int,
): TextStyle = copy(
    fontFamily = MonoFamily,
    fontWeight = weight,
    fontSize = size.sp,
    letterSpacing = 0.sp,
)
