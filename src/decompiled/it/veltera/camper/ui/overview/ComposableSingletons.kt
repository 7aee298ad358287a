/*
 * Holds reusable composable lambdas as fixed values in one object, so each is built once and
 * shared by reference. One shows the text "OK" in a row; the other three pass a fixed heading
 * string to SectionLabel.
 */
package it.veltera.camper.ui.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$OverviewScreenKt` {
  internal val `lambda$-439924762`: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  /**
   * Each of these three lambdas runs in LazyItemScope, so it is emitted as one item of a lazy
   * list.
   */
  internal val `lambda$1728439729`: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("// tempo & höhe")
  }

  internal val `lambda$1924442280`: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("// reisen")
  }

  internal val `lambda$-612897878`: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("// positionen")
  }
}
