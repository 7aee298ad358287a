package it.veltera.camper.sync

import it.veltera.camper.data.local.LiveRecordingEntity
import it.veltera.camper.data.local.PositionEntity
import it.veltera.camper.data.local.StopOverEntity
import it.veltera.camper.data.local.SyncStateEntity
import it.veltera.camper.data.local.TrackEntity
import it.veltera.camper.data.local.TripEntity
import it.veltera.camper.data.local.TripTrackEntity
import java.time.Instant

/** Where fetched data is stored; each write is one transaction. */
interface SyncStore {
    /** Replaces the rows tagged "live". */
    suspend fun replaceLiveRecording(
        live: LiveRecordingEntity,
        positions: List<PositionEntity>,
        stopOvers: List<StopOverEntity>,
    )

    suspend fun currentSyncState(): SyncStateEntity?

    suspend fun storedTracks(): List<TrackEntity>

    /** Stores exactly these trips and links, with the trips' [etag]. */
    suspend fun saveTrips(trips: List<TripEntity>, links: List<TripTrackEntity>, etag: String?)

    /**
     * Stores exactly these tracks, with the tracks' [etag]; tracks gone lose their rows, and the
     * positions and stop-overs of the [refreshed] tracks are replaced by the given ones.
     */
    suspend fun saveTracks(
        tracks: List<TrackEntity>,
        refreshed: List<String>,
        positions: List<PositionEntity>,
        stopOvers: List<StopOverEntity>,
        etag: String?,
    )

    suspend fun setLastSuccessfulSync(at: Instant)
}
