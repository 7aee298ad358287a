/*
 * Index-to-content-type adapter like the fix version, over a list of any values.
 */
package it.veltera.camper.ui.overview

private class SheetNestedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
