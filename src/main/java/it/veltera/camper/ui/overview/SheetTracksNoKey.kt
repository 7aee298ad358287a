/*
 * Key function that returns null for every track, whatever it holds.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Track

private val SheetTracksNoKey: (Track) -> Nothing? = { _ -> null }
