/*
 * Turns a list index into the key of the fix there by applying key.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Fix

private class SheetFixesKey(
    private val key: (Fix) -> Any,
    private val items: List<Fix>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
