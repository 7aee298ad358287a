/*
 * Recomposition lambda: invoke calls androidx.compose.ui.viewinterop.a.b with the captured view
 * factory, modifier, reset and update callbacks and the given composer, and passes changedFlags
 * with bit 1 set through androidx.compose.runtime.z.a.
 */
package unnamed

import android.content.Context
import android.view.View

class InteropViewContent(
    val content: (Context) -> View,
    val modifier: androidx.compose.ui.g,
    val onReset: (View) -> Unit,
    val onUpdate: (View) -> Unit,
    val changedFlags: Int
) : kotlin.jvm.internal.Lambda<Unit>(2), (androidx.compose.runtime.g, Int) -> Unit {
    override operator fun invoke(
        composer: androidx.compose.runtime.g,
        changed: Int
    ) {
        androidx.compose.ui.viewinterop.a.b(
            content,
            modifier,
            onReset,
            onUpdate,
            composer,
            androidx.compose.runtime.z.a(changedFlags or 1)
        )
    }
}
