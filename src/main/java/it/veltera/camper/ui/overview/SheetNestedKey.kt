/*
 * Index-to-key adapter over a list of any values, applying key.
 */
package it.veltera.camper.ui.overview

private class SheetNestedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
