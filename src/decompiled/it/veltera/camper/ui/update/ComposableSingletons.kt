/*
 * Holds two cached composable lambdas, each passing one fixed German label to the same a0.b call:
 * "Später" with VelteraColors.textSubtle, and "Laden" with 0L in that colour slot. Each lambda is
 * wrapped by b.b under its own integer key with tracked set to false. Both follow the same path:
 * record a source-location string, test a condition built from changed, then either call a0.b or
 * call composer.A().
 */
package it.veltera.camper.ui.update

import androidx.compose.foundation.layout.b0
import androidx.compose.material3.a0
import androidx.compose.runtime.g
import androidx.compose.runtime.h
import androidx.compose.runtime.internal.b
import it.veltera.camper.ui.theme.VelteraColors
import kotlin.x

internal object `ComposableSingletons$UpdateViewsKt` {
  /**
   * Content of the "Später" text button, drawn in the subtle text colour.
   */
  internal val `lambda$-500660548`: Function3<b0, g, Int, x> = b.b(
    -500660548,
    /* tracked = */ false,
    { it: b0, composer: g, changed: Int ->
      h.d(composer, "C58@2929L48:UpdateViews.kt#jndlj6")
      // The first argument is false only when bits 0 and 4 of changed equal exactly 0x10. For
      // example, changed = 16 gives false, while 17 or 0 give true.
      if (composer.D((changed and 0x11) != 16, changed and 1)) {
        if (h.c()) {
          // The key passed here matches this lambda's b.b key, -500660548.
          h.h(
            -500660548,
            changed,
            -1,
            "it.veltera.camper.ui.update.ComposableSingletons\$UpdateViewsKt.lambda\$-500660548.<anonymous> (UpdateViews.kt:58)",
          )
        }
        // The text colour comes from the shared theme object rather than a literal.
        a0.b(
          "Später", null, VelteraColors.textSubtle, null, 0L, null, null, null, 0L,
          null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 262138,
        )
        if (h.c()) {
          h.g()
        }
      } else {
        composer.A()
      }
      x.a
    },
  ) as Function3<b0, g, Int, x>

  /**
   * Content of the "Laden" text button.
   */
  internal val `lambda$-1412122829`: Function3<b0, g, Int, x> = b.b(
    -1412122829,
    /* tracked = */ false,
    { it: b0, composer: g, changed: Int ->
      h.d(composer, "C59@3063L13:UpdateViews.kt#jndlj6")
      // This uses the same mask test as the "Später" lambda.
      if (composer.D((changed and 0x11) != 16, changed and 1)) {
        if (h.c()) {
          h.h(
            -1412122829,
            changed,
            -1,
            "it.veltera.camper.ui.update.ComposableSingletons\$UpdateViewsKt.lambda\$-1412122829.<anonymous> (UpdateViews.kt:59)",
          )
        }
        // Passing 0L where the other lambda passes a theme colour leaves this label without an
        // explicit colour argument.
        a0.b(
          "Laden", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
          null, null, composer, 6, 0, 262142,
        )
        if (h.c()) {
          h.g()
        }
      } else {
        composer.A()
      }
      x.a
    },
  ) as Function3<b0, g, Int, x>
}
