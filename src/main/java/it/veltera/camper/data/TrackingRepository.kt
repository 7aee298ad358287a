/*
 * Turns the DAO's query flows into model flows, joining trips with their track ids and merging
 * positions with stop-overs for each recording key; the combined flows re-emit when any of their
 * sources emits.
 */
package it.veltera.camper.data

import it.veltera.camper.data.local.TrackingDao
import it.veltera.camper.model.LiveState
import it.veltera.camper.model.Recording
import it.veltera.camper.model.Track
import it.veltera.camper.model.Trip
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Exposes the locally stored tracking data as flows of model objects. */
class TrackingRepository(private val dao: TrackingDao) {
    val trips: Flow<List<Trip>> = combine(dao.trips(), dao.tripTracks()) { trips, tripTracks ->
        val tracksByTrip = tripTracks.groupBy({ it.tripUuid }, { it.trackUuid })
        trips.map { Trip(it.uuid, it.title, it.startDate, it.endDate, tracksByTrip[it.uuid].orEmpty()) }
    }
    val tracks: Flow<List<Track>> = dao.tracks().map {
        it.map { entity -> Track(entity.uuid, entity.title, entity.distanceMeters, entity.startDate, entity.endDate, entity.positionCount) }
    }
    val live: Flow<LiveState?> = dao.liveRecording().map { it?.let { live -> LiveState(live.moving, live.snapshotAt) } }
    /**
     * Reads the in-progress recording under the "live" key.
     */
    val liveRecording: Flow<Recording> = recording("live")
    val lastSuccessfulSync: Flow<Instant?> = dao.syncState().map { it?.lastSuccessfulSync }

    fun recordings(trackUuids: List<String>): Flow<List<Recording>> =
        if (trackUuids.isEmpty()) flowOf(emptyList()) else combine(trackUuids.map { recording(it) }) { it.toList() }

    private fun recording(key: String): Flow<Recording> =
        combine(dao.positions(key), dao.stopOvers(key)) { positions, stopOvers ->
            Recording(key, positions.map { it.toFix() }.sortedBy { it.recordedAt }, stopOvers.map { it.toStopOver() })
        }
}
