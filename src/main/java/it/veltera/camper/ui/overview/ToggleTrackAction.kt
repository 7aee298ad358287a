/*
 * Toggles a track on the view model by passing only its uuid, not the whole Track.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Track

internal class ToggleTrackAction(
    private val viewModel: OverviewViewModel,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleTrack(track.uuid)
    }
}
