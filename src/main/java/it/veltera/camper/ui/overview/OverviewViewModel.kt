/*
 * Builds one OverviewUiState from the repository's stored trips, tracks, live state and sync time,
 * plus the local selection, the follow flag and the result of the last live fetch. The caller runs
 * refresh() as a loop and cancels it. Each pass sets fetched, which together with the live state's
 * moving flag picks the status. selectTrip and toggleTrack change the selection, and
 * toggleFollowing switches which recordings are shown and how often refresh polls.
 */
package it.veltera.camper.ui.overview

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.veltera.camper.Connectivity
import it.veltera.camper.data.TrackingRepository
import it.veltera.camper.model.LiveState
import it.veltera.camper.model.Track
import it.veltera.camper.model.Trip
import it.veltera.camper.sync.LiveRefresher
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/**
 * One minute, in milliseconds, between status polls.
 */
private const val STATUS_INTERVAL_MS = 60_000L

// How often the follow mode re-polls the position.
private const val FOLLOWING_INTERVAL_MS = 5_000L

private const val TAG = "Overview"

/** The chosen trip, and the chosen tracks; null tracks means none was chosen yet. */
data class Selection(val tripUuid: String? = null, val trackUuids: Set<String>? = null)

/**
 * Bundles the four repository flows so that the combine for state stays at five sources.
 */
private data class Stored(val trips: List<Trip>, val tracks: List<Track>, val live: LiveState?, val lastSync: Instant?)

@OptIn(ExperimentalCoroutinesApi::class)
class OverviewViewModel(
    private val tracking: TrackingRepository,
    private val refreshNow: LiveRefresher,
    private val connectivity: Connectivity,
) : ViewModel() {
    private val selection = MutableStateFlow(Selection())
    private val following = MutableStateFlow(false)

    /** Whether the last live fetch succeeded; null before the first answer. */
    private val fetched = MutableStateFlow<Boolean?>(null)

    internal val selectedTracks = combine(tracking.tracks, selection) { tracks, chosen ->
        selectedTrackUuids(tracks, chosen)
    }.distinctUntilChanged()

    /**
     * transformLatest cancels the previous emitter whenever following flips. shareIn with replay 1
     * lets state and FixMapFlow share one upstream, and gives a late collector the latest list.
     */
    private val recordings = following
        .transformLatest { live -> emitRecordingsFor(tracking, this@OverviewViewModel, live) }
        .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

    private val stored = combine(tracking.trips, tracking.tracks, tracking.live, tracking.lastSuccessfulSync, ::Stored)

    val state: StateFlow<OverviewUiState> = combine(
        stored,
        combine(selection, selectedTracks, following, ::Triple),
        recordings,
        FixMapFlow(recordings),
        fetched,
    ) { data, (chosen, trackUuids, live), shown, target, ok ->
        OverviewUiState(
            status = when (ok) {
                // No live-fetch answer yet. A failed fetch shows OFFLINE even when a stored live
                // state exists, and a successful one without moving data stays LOADING.
                null -> CamperStatus.LOADING
                false -> CamperStatus.OFFLINE
                true -> when (data.live?.moving) {
                    null -> CamperStatus.LOADING
                    true -> CamperStatus.MOVING
                    false -> CamperStatus.PARKED
                }
            },
            following = live,
            trips = data.trips,
            tracks = data.tracks,
            selectedTripUuid = chosen.tripUuid,
            selectedTrackUuids = trackUuids,
            recordings = shown,
            recenterTarget = target,
            dataAsOf = if (live) data.live?.fetchedAt else data.lastSync,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, OverviewUiState())

    /** Polls the live recording until cancelled, every 5 s while following, else every minute. */
    suspend fun refresh() {
        while (true) {
            // The && short-circuits, so while offline no request is made, nothing is logged and
            // fetched becomes false.
            fetched.value = connectivity.isOnline() && try {
                refreshNow.refresh()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Live refresh failed", e)
                false
            }
            // The interval is read after each fetch, so turning following on during a one-minute
            // wait still waits out that minute.
            delay(if (following.value) FOLLOWING_INTERVAL_MS else STATUS_INTERVAL_MS)
        }
    }

    fun toggleFollowing() = following.update { !it }

    /** Selects [trip] and its tracks; the selected trip again lets it go. */
    fun selectTrip(trip: Trip) = selection.update {
        // Reselecting clears only the trip and keeps its tracks shown; another trip replaces the
        // tracks with its own.
        if (it.tripUuid == trip.uuid) it.copy(tripUuid = null) else Selection(trip.uuid, trip.trackUuids.toSet())
    }

    fun toggleTrack(uuid: String) {
        // Starts from the tracks the state shows, not from selection, so a first toggle while
        // trackUuids is still null builds on whatever selectedTracks resolved.
        val shown = state.value.selectedTrackUuids.toSet()
        selection.update { it.copy(trackUuids = if (uuid in shown) shown - uuid else shown + uuid) }
    }
}
