package it.veltera.camper.ui.overview

import it.veltera.camper.model.Recording
import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] that wraps a [Recording] into a one-element list. */
class RecordingsMapCollector(private val collector: FlowCollector<List<Recording>>) :
    FlowCollector<Recording> {
    /**
     * Each recording is forwarded immediately as its own one-element list. Values are never
     * batched or merged.
     */
    override suspend fun emit(value: Recording) = collector.emit(listOf(value))
}
