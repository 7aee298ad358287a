/*
 * Runs Synchronizer and LiveRefresher against an in-memory Room database and reads the results
 * back through TrackingRepository. FakeAppApi supplies the data. The Scripted wrapper can replace
 * the tracks answer, reverses each position batch, records which track uuids were requested and
 * can throw once a request has been answered. Tests call sync several times on one database to
 * show three things: ETags and position revisions limit what is fetched again, a failing transport
 * leaves stored rows and the last sync time untouched, and live rows and track rows never
 * overwrite each other.
 */
package it.veltera.camper.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import it.veltera.camper.data.TrackingRepository
import it.veltera.camper.data.local.CamperDatabase
import it.veltera.camper.data.remote.AppApi
import it.veltera.camper.data.remote.FakeAppApi
import it.veltera.camper.data.remote.Fetched
import it.veltera.camper.data.remote.TrackDto
import it.veltera.camper.model.Fix
import it.veltera.camper.model.LiveState
import it.veltera.camper.model.StopOver
import it.veltera.camper.model.Track
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SynchronizerTest {
    /**
     * A fresh in-memory database per test instance; close releases it after each test.
     */
    private val db = Room
        .inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CamperDatabase::class.java)
        .build()
    private val dao = db.trackingDao()
    private val repo = TrackingRepository(dao)
    /**
     * A fixed clock for Synchronizer, which is expected back as lastSuccessfulSync. Its epoch
     * second is a multiple of 300, so offsets added to it fall at the same point of the fake's
     * live window.
     */
    private val now = Instant.parse("2026-10-25T12:00:00Z")
    /**
     * The fake's track answer for a null ETag, keyed by uuid; the cast throws if that answer is
     * not Fetched.Changed.
     */
    private val dtos = runBlocking { (FakeAppApi().tracks(null) as Fetched.Changed).value.associateBy { it.uuid } }

    /** FakeAppApi with a settable tracks answer; records (and can fail) position requests, rows newest first. */
    private class Scripted(private val fake: AppApi = FakeAppApi()) : AppApi by fake {
        /**
         * Null falls through to the fake's own answer.
         */
        var tracks: Fetched<List<TrackDto>>? = null
        var failPositions = false
        val asked = mutableListOf<List<String>>()

        override suspend fun tracks(etag: String?) = tracks ?: fake.tracks(etag)

        /**
         * Reversing puts each batch newest first, so the sorting checks below show that
         * Synchronizer orders the fixes itself.
         */
        override suspend fun positions(trackUuids: List<String>) = fake.positions(trackUuids).map {
            it.copy(positions = it.positions.reversed())
        }.also {
            // Recorded before the throw, so a failed request still appears in asked.
            asked += trackUuids
            if (failPositions) throw IOException("dropped")
        }
    }

    @After
    fun close() = db.close()

    /**
     * Counts in the order Kesselberg, See; the fake's data gives 8 and 5.
     */
    private suspend fun fixCounts() = repo.recordings(listOf(KESSELBERG, SEE)).first().map { it.fixes.size }

    @Test
    fun firstSyncStoresTripTracksPositionsAndStopOver() = runBlocking {
        Synchronizer(Scripted(), dao) { now }.sync()

        val trip = repo.trips.first().single()
        assertEquals("Herbst am Walchensee", trip.title)
        assertEquals(listOf(KESSELBERG, SEE), trip.trackUuids)
        val tracks = repo.tracks.first()
        // Stored tracks come back newest first, while the trip keeps its own track order from the
        // line above.
        assertEquals(listOf(SEE, KESSELBERG), tracks.map { it.uuid })
        // Kesselberg's end is 78 minutes after DAY1, with 9420 m and 8 positions.
        val end = DAY1.plusSeconds(78 * 60)
        assertEquals(Track(KESSELBERG, "Von Kochel am See nach Walchensee", 9420.0, DAY1, end, 8), tracks[1])
        val (kesselberg, see) = repo.recordings(trip.trackUuids).first()
        assertEquals(listOf(8, 5), listOf(kesselberg.fixes.size, see.fixes.size))
        // Stored ascending by recordedAt, even though Scripted delivered the rows newest first.
        assertEquals(kesselberg.fixes.sortedBy { it.recordedAt }, kesselberg.fixes)
        assertEquals(Fix(DAY1, 47.6588, 11.3705, 601.0, 0.0), kesselberg.fixes.first())
        assertEquals(listOf(StopOver(47.6142, 11.3366, DAY1.plusSeconds(1200), 2700)), kesselberg.stopOvers)
        assertEquals(now, repo.lastSuccessfulSync.first())
    }

    @Test
    fun laterSyncsFetchOnlyWhatChanged() = runBlocking {
        val api = Scripted()
        val sync = Synchronizer(api, dao) { now }
        sync.sync()
        // Cleared so that only requests from later syncs are counted.
        api.asked.clear()

        // Both ETags current: nothing asked, nothing lost or doubled.
        sync.sync()
        assertEquals(emptyList<List<String>>(), api.asked)
        assertEquals(listOf(8, 5), fixCounts())

        // Only the track with a new revision gets its positions again.
        val see = dtos.getValue(SEE).copy(positionsRevision = "5-6")
        // The ETag keeps its quotes, as an HTTP ETag header does.
        api.tracks = Fetched.Changed(listOf(see, dtos.getValue(KESSELBERG)), "\"v2\"")
        sync.sync()
        assertEquals(listOf(listOf(SEE)), api.asked)
        // See's 5 positions were replaced, not appended, when they were fetched again.
        assertEquals(listOf(8, 5), fixCounts())

        // A track gone from the answer loses its positions and stop-overs.
        api.tracks = Fetched.Changed(listOf(see), "\"v3\"")
        sync.sync()
        assertEquals(listOf(SEE), repo.tracks.first().map { it.uuid })
        val gone = repo.recordings(listOf(KESSELBERG)).first().single()
        assertTrue(gone.fixes.isEmpty() && gone.stopOvers.isEmpty())
        // Still one request: See's revision was unchanged in this answer, so no positions were
        // fetched.
        assertEquals(listOf(listOf(SEE)), api.asked)
    }

    @Test
    fun transportFailureKeepsWhatIsStored() = runBlocking {
        Synchronizer(FakeAppApi(), dao) { now }.sync()
        val later = now.plusSeconds(600)

        // Offline from the start, then failing after trips and tracks answered.
        Synchronizer(FakeAppApi(hasNetwork = { false }), dao) { later }.sync()
        val api = Scripted().apply {
            tracks = Fetched.Changed(listOf(dtos.getValue(SEE).copy(positionsRevision = "new")), "\"v2\"")
            // The positions request is answered and then throws, so the failure comes after trips
            // and tracks were fetched.
            failPositions = true
        }
        Synchronizer(api, dao) { later }.sync()

        assertEquals(listOf(listOf(SEE)), api.asked)
        assertEquals(listOf(SEE, KESSELBERG), repo.tracks.first().map { it.uuid })
        assertEquals(listOf(8, 5), fixCounts())
        // Neither failed run moved the last successful sync off now.
        assertEquals(now, repo.lastSuccessfulSync.first())
    }

    @Test
    fun liveRefreshStoresMovingThenParkedAndReportsFailure() = runBlocking {
        var clock = now.plusSeconds(95) // 95 s into a 300 s window: moving, 10 points
        var online = true
        val results = mutableListOf<Exception?>()
        // The clock and network lambdas are read on each call, so changing clock or online changes
        // later answers.
        val api = FakeAppApi({ clock }, { online })
        // The callback records null for each successful refresh and the exception for a failed
        // one.
        val refresher = LiveRefresher(api, dao, { clock }) { results += it }

        refresher.refresh()
        assertEquals(LiveState(true, clock), repo.live.first())
        val live = repo.liveRecording.first()
        assertEquals(10, live.fixes.size)
        // Fixes come every 10 s from the window start, at 0 through 90 s: that makes 10, and the
        // last one is 5 s before the clock.
        assertEquals(clock.minusSeconds(5), live.fixes.last().recordedAt)

        // A sync keeps the live rows, and the live refresh keeps the tracks' rows.
        Synchronizer(api, dao) { clock }.sync()
        assertEquals(10, repo.liveRecording.first().fixes.size)

        clock = now.plusSeconds(250) // parked
        refresher.refresh()
        assertEquals(LiveState(false, clock), repo.live.first())
        // Once parked, the live recording is emptied, while the tracks' fixes below stay.
        assertEquals(emptyList<Fix>(), repo.liveRecording.first().fixes)
        assertEquals(listOf(8, 5), fixCounts())

        online = false
        // A failed refresh both throws to the caller and reports the exception to the callback.
        assertThrows(IOException::class.java) { runBlocking { refresher.refresh() } }
        assertEquals(listOf(null, null), results.take(2))
        assertTrue(results.last() is IOException)
    }

    private companion object {
        /**
         * Fixed uuids that the fake's tracks carry; See is the newer track.
         */
        const val KESSELBERG = "00000000-0000-4000-8000-0000000000a1"
        const val SEE = "00000000-0000-4000-8000-0000000000a2"
        val DAY1: Instant = Instant.parse("2026-10-23T08:00:00Z")
    }
}
