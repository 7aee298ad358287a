package it.veltera.camper.sync

import it.veltera.camper.data.local.LiveRecordingEntity
import it.veltera.camper.data.remote.AppApi
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Pulls the live recording from the API and replaces the locally stored one.
 * The outcome of the fetch is reported to [onResult] (null on success, the
 * exception on failure); a failure is rethrown.
 */
class LiveRefresher(
    private val api: AppApi,
    private val store: SyncStore,
    private val clock: () -> Instant = { Instant.now() },
    private val onResult: (Exception?) -> Unit = {},
) {
    // A fetch failure goes to onResult and is rethrown. Success is reported before the store
    // write, so a failing replaceLiveRecording propagates with no onResult call.
    suspend fun refresh() {
        val live = try {
            api.live()
        } catch (e: CancellationException) {
            throw e // structured concurrency: propagate, never swallow
        } catch (e: Exception) {
            onResult(e)
            throw e
        }
        onResult(null)
        // snapshotAt comes from the local clock at write time, not from the server; every row is
        // tagged "live".
        store.replaceLiveRecording(
            LiveRecordingEntity(moving = live.moving, snapshotAt = clock()),
            live.positions.map { it.toEntity(recording = "live") },
            live.stopOvers.map { it.toEntity(recording = "live") },
        )
    }
}
