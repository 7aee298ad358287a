package it.veltera.camper.ui.overview

import it.veltera.camper.model.Fix
import it.veltera.camper.model.Recording
import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] that unwraps a recording list into the last [Fix] of its first recording (or null). */
class FixMapCollector(private val collector: FlowCollector<Fix?>) :
    FlowCollector<List<Recording>> {
    override suspend fun emit(value: List<Recording>) {
        // An empty list, or a first recording without fixes, yields null. Every upstream list
        // produces exactly one emission.
        collector.emit(value.firstOrNull()?.fixes?.lastOrNull())
    }
}
