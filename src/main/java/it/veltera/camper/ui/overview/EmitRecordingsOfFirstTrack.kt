package it.veltera.camper.ui.overview

import it.veltera.camper.data.TrackingRepository
import it.veltera.camper.model.Recording
import it.veltera.camper.model.Track
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emette le registrazioni della prima traccia.
 * Se non esiste nessuna traccia, emette lista vuota.
 */
private suspend fun FlowCollector<List<Recording>>.emitRecordingsOfFirstTrack(
    repository: TrackingRepository,
    tracks: List<Track>,
) {
    val firstUuid = tracks.firstOrNull()?.uuid
    // With no tracks, flowOf emits a single empty list and completes, so the map still receives a
    // value.
    val flow = if (firstUuid != null) repository.recordings(listOf(firstUuid)) else flowOf(emptyList())
    emitAll(flow)
}
