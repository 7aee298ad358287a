/*
 * Room DAO that serves both the UI's flows and the sync's SyncStore. The read queries return Flows
 * that emit again whenever their tables change. Each write is a transaction that replaces a whole
 * set: trips and tracks missing from the latest list are deleted, links are rewritten, and
 * positions and stop-overs are grouped by recording key, with "live" kept for the live snapshot.
 * Each save also updates the single sync_state row by reading it and writing back a changed copy.
 */
package it.veltera.camper.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import it.veltera.camper.sync.SyncStore
import java.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * An abstract class rather than an interface, so the transaction methods can have bodies that Room
 * wraps in one transaction.
 */
@Dao
abstract class TrackingDao : SyncStore {
    // Newest first: the overview reads the first track as the last drive.
    @Query("SELECT * FROM trips ORDER BY startDate DESC")
    abstract fun trips(): Flow<List<TripEntity>>

    /**
     * Sorted by trip, then position, so each trip's links come out in trip order.
     */
    @Query("SELECT * FROM trip_tracks ORDER BY tripUuid, position")
    abstract fun tripTracks(): Flow<List<TripTrackEntity>>

    @Query("SELECT * FROM tracks ORDER BY startDate DESC")
    abstract fun tracks(): Flow<List<TrackEntity>>

    /**
     * The table holds at most the one row with id 0.
     */
    @Query("SELECT * FROM live_recording LIMIT 1")
    abstract fun liveRecording(): Flow<LiveRecordingEntity?>

    @Query("SELECT * FROM sync_state LIMIT 1")
    abstract fun syncState(): Flow<SyncStateEntity?>

    @Query("SELECT * FROM positions WHERE recording = :key ORDER BY recordedAt")
    abstract fun positions(key: String): Flow<List<PositionEntity>>

    @Query("SELECT * FROM stop_overs WHERE recording = :key ORDER BY startedAt")
    abstract fun stopOvers(key: String): Flow<List<StopOverEntity>>

    /**
     * The same query as syncState, but as a one-shot read for use inside the save transactions.
     */
    @Query("SELECT * FROM sync_state LIMIT 1")
    abstract override suspend fun currentSyncState(): SyncStateEntity?

    @Query("SELECT * FROM tracks")
    abstract override suspend fun storedTracks(): List<TrackEntity>

    @Transaction
    override suspend fun replaceLiveRecording(
        live: LiveRecordingEntity,
        positions: List<PositionEntity>,
        stopOvers: List<StopOverEntity>,
    ) {
        // Positions and stop-overs insert with new generated ids, so without this delete each
        // fetch would add to the previous live rows.
        deleteRecordings(listOf(LIVE))
        insertLive(live)
        insertPositions(positions)
        insertStopOvers(stopOvers)
    }

    @Transaction
    override suspend fun saveTrips(trips: List<TripEntity>, links: List<TripTrackEntity>, etag: String?) {
        // An empty list becomes NOT IN (), which matches every row and deletes every trip.
        deleteTripsExcept(trips.map { it.uuid })
        // All links are dropped and rewritten, so a track taken out of a trip loses its link.
        deleteTripTracks()
        insertTrips(trips)
        insertTripTracks(links)
        // copy keeps lastSuccessfulSync and tracksEtag and changes only tripsEtag; a null etag is
        // stored as null.
        insertSyncState((currentSyncState() ?: SyncStateEntity()).copy(tripsEtag = etag))
    }

    @Transaction
    override suspend fun saveTracks(
        tracks: List<TrackEntity>,
        refreshed: List<String>,
        positions: List<PositionEntity>,
        stopOvers: List<StopOverEntity>,
        etag: String?,
    ) {
        val kept = tracks.map { it.uuid }
        deleteTracksExcept(kept)
        // Drops the positions and stop-overs of removed tracks but keeps "live": with kept [a, b],
        // rows of any recording other than a, b or live go.
        deleteRecordingsExcept(kept + LIVE)
        // Tracks in refreshed lose their old rows before the new ones are inserted; other kept
        // tracks keep their stored positions.
        deleteRecordings(refreshed)
        insertTracks(tracks)
        insertPositions(positions)
        insertStopOvers(stopOvers)
        insertSyncState((currentSyncState() ?: SyncStateEntity()).copy(tracksEtag = etag))
    }

    @Transaction
    override suspend fun setLastSuccessfulSync(at: Instant) {
        // Changes only lastSuccessfulSync and keeps both etags.
        insertSyncState((currentSyncState() ?: SyncStateEntity()).copy(lastSuccessfulSync = at))
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertTrips(trips: List<TripEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertTripTracks(links: List<TripTrackEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertTracks(tracks: List<TrackEntity>)

    /**
     * No conflict strategy is needed, since id 0 makes Room generate a new key for each row.
     */
    @Insert
    protected abstract suspend fun insertPositions(positions: List<PositionEntity>)

    @Insert
    protected abstract suspend fun insertStopOvers(stopOvers: List<StopOverEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertLive(live: LiveRecordingEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertSyncState(state: SyncStateEntity)

    @Query("DELETE FROM trips WHERE uuid NOT IN (:uuids)")
    protected abstract suspend fun deleteTripsExcept(uuids: List<String>)

    @Query("DELETE FROM trip_tracks")
    protected abstract suspend fun deleteTripTracks()

    @Query("DELETE FROM tracks WHERE uuid NOT IN (:uuids)")
    protected abstract suspend fun deleteTracksExcept(uuids: List<String>)

    /**
     * Open with a body, so Room runs both deletes in one transaction.
     */
    @Transaction
    protected open suspend fun deleteRecordings(keys: List<String>) {
        deletePositions(keys)
        deleteStopOvers(keys)
    }

    @Transaction
    protected open suspend fun deleteRecordingsExcept(keys: List<String>) {
        deletePositionsExcept(keys)
        deleteStopOversExcept(keys)
    }

    @Query("DELETE FROM positions WHERE recording IN (:keys)")
    protected abstract suspend fun deletePositions(keys: List<String>)

    @Query("DELETE FROM stop_overs WHERE recording IN (:keys)")
    protected abstract suspend fun deleteStopOvers(keys: List<String>)

    @Query("DELETE FROM positions WHERE recording NOT IN (:keys)")
    protected abstract suspend fun deletePositionsExcept(keys: List<String>)

    @Query("DELETE FROM stop_overs WHERE recording NOT IN (:keys)")
    protected abstract suspend fun deleteStopOversExcept(keys: List<String>)

    private companion object {
        // Recording key of the live snapshot, the same key the map checks for its live end point.
        const val LIVE = "live"
    }
}
