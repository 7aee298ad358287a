package it.veltera.camper.ui.overview

import it.veltera.camper.model.Fix
import it.veltera.camper.model.Recording
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] derived from a recording-list flow that emits the last [Fix] of the first recording (or null). */
internal class FixMapFlow(private val source: Flow<List<Recording>>) : Flow<Fix?> {
    override suspend fun collect(collector: FlowCollector<Fix?>) {
        // Emits once per upstream list, including null when no fix is available.
        source.collect(FixMapCollector(collector))
    }
}
