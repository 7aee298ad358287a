package it.veltera.camper.ui.overview

import it.veltera.camper.data.TrackingRepository
import it.veltera.camper.model.Recording
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Emits the recording(s) the map should display:
 * - while live: the single live recording,
 * - otherwise: the recordings of the selected tracks.
 */
internal suspend fun FlowCollector<List<Recording>>.emitRecordingsFor(
    repository: TrackingRepository,
    model: OverviewViewModel,
    live: Boolean,
) {
    if (live) {
        // Live emissions are wrapped as one-element lists so both branches share the list type.
        emitAll(repository.liveRecording.map { listOf(it) })
    } else {
        // transformLatest cancels the recordings of the previous selection as soon as a new
        // selection arrives. Stale tracks cannot emit after the change.
        emitAll(model.selectedTracks.transformLatest { list -> emitAll(repository.recordings(list)) })
    }
}
