/*
 * Pulls trips and tracks using the ETags from the stored sync state, and writes only the answers
 * that came back changed, tracks before trips. Positions are fetched only for tracks whose
 * positionsRevision differs from the stored one. The sync time is stamped only when no IOException
 * occurred; other exceptions reach the caller.
 */
package it.veltera.camper.sync

import android.util.Log
import it.veltera.camper.data.remote.AppApi
import it.veltera.camper.data.remote.Fetched
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Pulls trips, tracks and the positions of changed tracks into the [store]. A transport failure
 * leaves what is stored and is only logged.
 */
class Synchronizer(
    private val api: AppApi,
    private val store: SyncStore,
    private val clock: () -> Instant = { Instant.now() },
) {
    suspend fun sync() {
        try {
            val state = store.currentSyncState()
            val trips = api.trips(state?.tripsEtag)
            val tracks = api.tracks(state?.tracksEtag)
            // Everything is fetched before anything is written, so a failure stores nothing.
            if (tracks is Fetched.Changed) {
                // A track not yet stored looks up null, so stored {A→3} against fetched A rev 3
                // and B rev 2 refreshes only B.
                val stored = store.storedTracks().associate { it.uuid to it.positionsRevision }
                val refreshed = tracks.value.filter { stored[it.uuid] != it.positionsRevision }.map { it.uuid }
                // Skips the positions request when no revision changed.
                val positions = if (refreshed.isEmpty()) emptyList() else api.positions(refreshed)
                store.saveTracks(
                    tracks.value.map { it.toEntity() },
                    refreshed,
                    positions.flatMap { t -> t.positions.map { it.toEntity(recording = t.trackUuid) } },
                    positions.flatMap { t -> t.stopOvers.map { it.toEntity(recording = t.trackUuid) } },
                    tracks.etag,
                )
            }
            if (trips is Fetched.Changed) {
                store.saveTrips(trips.value.map { it.toEntity() }, trips.value.flatMap { it.toTripTracks() }, trips.etag)
            }
            // Also reached when both answers were unchanged, so the time records a completed
            // check, not new data.
            store.setLastSuccessfulSync(clock())
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            Log.w(TAG, "Sync failed", e)
        }
    }
}

private const val TAG = "Sync"
