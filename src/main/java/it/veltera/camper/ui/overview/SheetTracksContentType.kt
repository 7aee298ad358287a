/*
 * Turns a list index into the content type of the track there by applying contentType.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Track

private class SheetTracksContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
