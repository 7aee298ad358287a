/*
 * Checks OverviewViewModel wired the way MainActivity wires it. It uses an in-memory database, a
 * LiveRefresher and Connectivity, and FakeAppApi reads its clock from the mutable now, so a test
 * can move the camper from moving to parked. One Synchronizer run with clock SYNCED happens while
 * the view model is built, so the stored data dates from SYNCED. await spins the main looper,
 * where the view model's work runs, and checks the state every 10 ms for up to 5 s. poll also runs
 * vm.refresh on Dispatchers.Default and cancels it once the state matches, because refresh polls
 * without end.
 */
package it.veltera.camper.ui.overview

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import it.veltera.camper.Connectivity
import it.veltera.camper.data.TrackingRepository
import it.veltera.camper.data.local.CamperDatabase
import it.veltera.camper.data.remote.FakeAppApi
import it.veltera.camper.sync.LiveRefresher
import it.veltera.camper.sync.Synchronizer
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The fake's live window: moving when epochSecond % 300 is in 30..179.
private val SYNCED = Instant.parse("2026-10-25T09:00:00Z")
/**
 * MOVING's epoch second leaves 100 modulo 300, inside 30..179; PARKED's leaves 250, outside it;
 * SYNCED's leaves 0.
 */
private val MOVING = Instant.parse("2026-10-25T10:01:40Z")
private val PARKED = Instant.parse("2026-10-25T10:04:10Z")
private const val SEE = "00000000-0000-4000-8000-0000000000a2"
private const val KESSELBERG = "00000000-0000-4000-8000-0000000000a1"

/** The overview's view model joined as MainActivity joins it, on FakeAppApi's data. */
@RunWith(RobolectricTestRunner::class)
class OverviewViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, CamperDatabase::class.java).build()
    private var now = MOVING
    private val connectivity = Connectivity(context)
    /**
     * hasNetwork follows Connectivity, so clearing the shadow's active network makes the fake
     * fail.
     */
    private val api = FakeAppApi(clock = { now }, hasNetwork = connectivity::isOnline)
    private val vm = OverviewViewModel(
        TrackingRepository(db.trackingDao()),
        LiveRefresher(api, db.trackingDao(), clock = { now }),
        connectivity,
    ).also { runBlocking { Synchronizer(api, db.trackingDao(), clock = { SYNCED }).sync() } }

    @After
    fun tearDown() = db.close()

    /** Runs the main looper, where viewModelScope lives, until the state matches. */
    private fun await(done: (OverviewUiState) -> Boolean): OverviewUiState {
        // Wall-clock deadline, because the looper is idled by hand and does not advance on its
        // own.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.state.value.let { if (done(it)) return it }
            check(System.currentTimeMillis() < deadline) { "Timed out at ${vm.state.value}" }
            Thread.sleep(10)
        }
    }

    /** One round of the endless polling, until the state matches. */
    private fun poll(done: (OverviewUiState) -> Boolean): OverviewUiState {
        // Runs off the main thread so the endless refresh does not block the looper that await
        // spins.
        val job = CoroutineScope(Dispatchers.Default).launch { vm.refresh() }
        try {
            return await(done)
        } finally {
            // Cancelled in finally, so the loop also stops when await times out.
            job.cancel()
        }
    }

    @Test
    fun statusFollowsTheLiveAnswer() {
        // Data stored, but no live answer yet.
        assertEquals(CamperStatus.LOADING, await { it.tracks.size == 2 }.status)
        poll { it.status == CamperStatus.MOVING }
        now = PARKED
        poll { it.status == CamperStatus.PARKED }
        // With no active network, Connectivity reports offline and the refresh fails.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Offline keeps the stored sync time as dataAsOf rather than the live time.
        assertEquals(SYNCED, poll { it.status == CamperStatus.OFFLINE }.dataAsOf)
    }

    @Test
    fun selectionDefaultsToNewestTrackAndFollowsTrips() {
        val first = await { it.recordings.isNotEmpty() }
        // With nothing chosen yet, the newest track, See, is selected.
        assertEquals(listOf(SEE), first.selectedTrackUuids)
        assertEquals(listOf(SEE), first.recordings.map { it.key })
        // The recenter target is the last fix of the first shown recording.
        assertEquals(first.recordings[0].fixes.last(), first.recenterTarget)
        val trip = first.trips.single()
        vm.selectTrip(trip)
        val both = await { it.selectedTripUuid == trip.uuid && it.recordings.size == 2 }
        assertEquals(listOf(SEE, KESSELBERG), both.selectedTrackUuids)
        // The same trip again lets the trip go; its tracks stay shown.
        vm.selectTrip(trip)
        assertEquals(listOf(SEE, KESSELBERG), await { it.selectedTripUuid == null }.selectedTrackUuids)
        vm.toggleTrack(SEE)
        // Toggling See off leaves only Kesselberg shown.
        assertEquals(listOf(KESSELBERG), await { it.recordings.size == 1 }.recordings.map { it.key })
        vm.toggleTrack(SEE)
        // Toggled back on, See returns ahead of Kesselberg, so the order does not follow the
        // toggles.
        await { it.selectedTrackUuids == listOf(SEE, KESSELBERG) }
    }

    @Test
    fun followingShowsTheLiveRecording() {
        poll { it.status == CamperStatus.MOVING }
        // Following is switched on only after the status is moving.
        vm.toggleFollowing()
        val live = await { it.following && it.recordings.singleOrNull()?.key == "live" }
        // 100 s into the window: a fix every 10 s, the last one now.
        val fixes = live.recordings.single().fixes
        // With fixes from 0 to 100 s at 10 s steps, that makes 11 fixes.
        assertEquals(11, fixes.size)
        assertEquals(fixes.last(), live.recenterTarget)
        assertEquals(now, live.recenterTarget?.recordedAt)
        // While following, dataAsOf is the live time, not SYNCED.
        assertEquals(now, live.dataAsOf)
    }
}
