/*
 * Room tables for synced trips and tracks, their positions and stop-overs, and two single-row
 * tables for the live snapshot and the sync bookkeeping. Positions and stop-overs point to their
 * track through a recording key rather than a foreign key, so deleting a track does not remove
 * them; the DAO deletes them by key. PositionEntity and StopOverEntity turn into the model types
 * through toFix and toStopOver.
 */
package it.veltera.camper.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import it.veltera.camper.model.Fix
import it.veltera.camper.model.StopOver
import java.time.Instant

/**
 * Keyed by uuid; saveTrips deletes every row whose uuid is missing from the latest list.
 */
@Entity(tableName = "trips")
data class TripEntity(
    @PrimaryKey val uuid: String,
    val title: String,
    val startDate: Instant,
    val endDate: Instant,
)

/** Links a track to a trip; [position] is the track's place within the trip. */
@Entity(tableName = "trip_tracks", primaryKeys = ["tripUuid", "trackUuid"])
data class TripTrackEntity(
    val tripUuid: String,
    val trackUuid: String,
    val position: Int,
)

/**
 * Keyed by uuid; saveTracks deletes the tracks missing from the latest list, along with their
 * positions and stop-overs.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val uuid: String,
    val title: String,
    val distanceMeters: Double,
    val startDate: Instant,
    val endDate: Instant,
    val positionCount: Int,
    val positionsRevision: String,
)

/** [recording] is a track uuid, or "live". */
@Entity(tableName = "positions", indices = [Index("recording")])
data class PositionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recording: String,
    val recordedAt: Instant,
    val latitude: Double,
    val longitude: Double,
    val elevation: Double?,
    val speedKmh: Double?,
) {
    /**
     * Drops id and recording; elevation and speed stay null when absent.
     */
    fun toFix() = Fix(recordedAt, latitude, longitude, elevation, speedKmh)
}

/**
 * Indexed on recording, because every read and delete of stop-overs filters on that key.
 */
@Entity(tableName = "stop_overs", indices = [Index("recording")])
data class StopOverEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recording: String,
    val latitude: Double,
    val longitude: Double,
    val startedAt: Instant,
    val durationSeconds: Long,
) {
    /**
     * Drops id and recording.
     */
    fun toStopOver() = StopOver(latitude, longitude, startedAt, durationSeconds)
}

/** The single row of the last live fetch. */
@Entity(tableName = "live_recording")
data class LiveRecordingEntity(
    val moving: Boolean,
    val snapshotAt: Instant,
    @PrimaryKey val id: Int = 0,
)

/** The single row of the sync's bookkeeping. */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    val lastSuccessfulSync: Instant? = null,
    val tripsEtag: String? = null,
    val tracksEtag: String? = null,
    @PrimaryKey val id: Int = 0,
)
