package it.veltera.camper.ui.overview

import it.veltera.camper.model.Recording
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] derived from a source flow that maps each recording to a one-element list. */
private class RecordingsMapFlow(private val source: Flow<Recording>) : Flow<List<Recording>> {
    override suspend fun collect(collector: FlowCollector<List<Recording>>) {
        // Each call re-collects the source in the caller's coroutine, so every collector gets its
        // own run of the source.
        source.collect(RecordingsMapCollector(collector))
    }
}
