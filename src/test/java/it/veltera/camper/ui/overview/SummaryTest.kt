/*
 * Pure JVM tests for summarize, chartPoints, stopOverInfo and endPointInfo. They use hand-built
 * tracks and a trip shaped like the fake's data, the Europe/Berlin zone and a fixed now. The fix
 * helper keeps longitude at 11.3, so any distance comes only from latitude steps. Expected texts
 * use German formatting: comma decimals and day.month.year dates.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.chart.ChartPoint
import it.veltera.camper.chart.chartPoints
import it.veltera.camper.map.MarkerInfo
import it.veltera.camper.map.endPointInfo
import it.veltera.camper.map.stopOverInfo
import it.veltera.camper.model.Fix
import it.veltera.camper.model.Recording
import it.veltera.camper.model.StopOver
import it.veltera.camper.model.Track
import it.veltera.camper.model.Trip
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sheet's summary, the chart's averaging and the map's marker texts, as FakeAppApi's data gives them. */
class SummaryTest {
    /**
     * On these days Berlin is two hours ahead of UTC, so the 08:00Z start reads as 10:00.
     */
    private val zone = ZoneId.of("Europe/Berlin")
    private val now = Instant.parse("2026-10-25T10:00:00Z")
    private val day1 = Instant.parse("2026-10-23T08:00:00Z")
    private val day2 = Instant.parse("2026-10-24T09:30:00Z")
    private val see = Track("see", "Von Walchensee nach Einsiedl", 6310.0, day2, day2.plusSeconds(25 * 60), 5)
    private val kessel = Track("kessel", "Von Kochel am See nach Walchensee", 9420.0, day1, day1.plusSeconds(78 * 60), 8)
    private val trip = Trip("trip", "Herbst am Walchensee", day1, day2.plusSeconds(3600), listOf("kessel", "see"))
    /**
     * Twenty minutes after day1, lasting 2700 s.
     */
    private val pause = StopOver(47.6142, 11.3366, day1.plusSeconds(1200), 2700)

    private fun fix(at: Instant, lat: Double, speed: Double?, elevation: Double? = null) =
        Fix(at, lat, 11.3, elevation, speed)

    private val recordings = listOf(
        Recording("see", listOf(fix(day2, 47.58, 0.0), fix(day2.plusSeconds(60), 47.57, 47.0)), emptyList()),
        Recording("kessel", listOf(fix(day1, 47.65, 0.0), fix(day1.plusSeconds(60), 47.64, 58.0)), listOf(pause)),
    )
    /**
     * Loaded data with nothing selected and no recordings.
     */
    private val loaded = OverviewUiState(trips = listOf(trip), tracks = listOf(see, kessel), dataAsOf = now)

    private fun summary(state: OverviewUiState, at: Instant = now) = summarize(state, at, zone)

    @Test
    fun followingShowsLiveFigures() {
        // The latest fix has no speed: the tempo comes from the last two fixes, 111 m in 10 s.
        val live = Recording("live", listOf(fix(day1, 47.600, 30.0), fix(day1.plusSeconds(10), 47.601, null)), emptyList())
        val s = summary(OverviewUiState(following = true, recordings = listOf(live)))
        assertEquals("Live-Position", s.title)
        assertEquals(
            listOf(Figure("40 km/h", "tempo"), Figure("0,1 km", "strecke"), Figure("10:00", "unterwegs seit")),
            s.figures,
        )
    }

    @Test
    fun loadingAndEmptySelections() {
        val loading = summary(OverviewUiState())
        assertTrue(loading.isLoading)
        assertEquals("Lade die Fahrten …", loading.title)
        assertEquals("Keine Fahrt gewählt", summary(loaded).title)
        assertEquals("Noch keine Fahrten", summary(OverviewUiState(dataAsOf = now)).title)
    }

    @Test
    fun selectedTripSumsItsTracks() {
        // 9420 plus 6310 m gives 15,7 km. 78 plus 25 minutes gives 1:43 h. There is one StopOver,
        // and the higher fix speed of 47 and 58 is the maximum.
        val s = summary(loaded.copy(selectedTripUuid = "trip", selectedTrackUuids = listOf("see", "kessel"), recordings = recordings))
        assertEquals(listOf("// reise", "Herbst am Walchensee", "23.10.2026 – 24.10.2026 · 2 Fahrten"), listOf(s.kicker, s.title, s.subtitle))
        assertEquals(
            listOf(Figure("15,7 km", "strecke"), Figure("1:43 h", "fahrzeit"), Figure("1", "pausen"), Figure("58 km/h", "max")),
            s.figures,
        )
    }

    @Test
    fun tracksWithoutTrip() {
        val newest = summary(loaded.copy(selectedTrackUuids = listOf("see")))
        // day2's 09:30Z to 09:55Z reads as 11:30 to 11:55 local.
        assertEquals(listOf("// letzte fahrt", "Samstag, 24. Oktober", "11:30 – 11:55 · Von Walchensee nach Einsiedl"), listOf(newest.kicker, newest.title, newest.subtitle))
        // An older track, seen a year later, shows the year.
        val older = summary(loaded.copy(selectedTrackUuids = listOf("kessel")), now.plusSeconds(366L * 86400))
        assertEquals(listOf("// fahrt", "Freitag, 23. Oktober 2026"), listOf(older.kicker, older.title))
        val both = summary(loaded.copy(selectedTrackUuids = listOf("see", "kessel")))
        assertEquals(listOf("// auswahl", "2 Fahrten", "23.10.2026 – 24.10.2026"), listOf(both.kicker, both.title, both.subtitle))
    }

    @Test
    fun chartAveragesOnlyBeyond300Fixes() {
        // Fix 1 has no speed, and fixes 0 and 1 have no elevation.
        val fixes = (0..300).map { i -> fix(day1.plusSeconds(i.toLong()), 47.6, if (i == 1) null else i.toDouble(), if (i < 2) null else 800.0) }
        assertEquals(300, chartPoints(fixes.take(300)).size)
        // Up to 300 fixes map one to one, so fix 1 gives an empty point.
        assertEquals(ChartPoint(null, null), chartPoints(fixes.take(300))[1])
        // 301 fixes: windows of 2, nulls left out of each average.
        val points = chartPoints(fixes)
        // 301 fixes in windows of 2 give 151 points, the last window holding one fix.
        assertEquals(151, points.size)
        // Window 0 averages speed 0 alone, since fix 1's is null, and has no elevation. Window 1
        // averages speeds 2 and 3 to 2.5 at 800 m.
        assertEquals(listOf(ChartPoint(0.0, null), ChartPoint(2.5, 800.0)), points.take(2))
    }

    @Test
    fun markerTexts() {
        // 2700 s is 45 min, at 08:20Z, which reads as 10:20.
        assertEquals(MarkerInfo("Pause", "23.10.2026 10:20 · 45 min"), stopOverInfo(pause, zone))
        val fixes = listOf(fix(day1.plusSeconds(78 * 60), 47.58, 44.0, 803.0), fix(day1, 47.65, 0.0, 601.0))
        // The end marker shows the 78-minute fix: 09:18Z reads as 11:18, with 44 km/h and 803 m.
        assertEquals(MarkerInfo("Ende der Fahrt", "23.10.2026 11:18 · 44 km/h · 803 m"), endPointInfo(Recording("kessel", fixes, emptyList()), zone))
        // The same fixes under the key live get the live title instead.
        assertEquals("Live-Position", endPointInfo(Recording("live", fixes, emptyList()), zone)?.title)
    }
}
