/*
 * Builds the header for the overview sheet from an OverviewUiState, picking one of several modes
 * in a fixed order: live following, loading, empty selection, a selected trip, a single track, or
 * a multi-track selection. All trace points from the state's recordings are merged and sorted by
 * time once. The live speed and distance then come from that list through haversine distances
 * between consecutive points. Every branch yields a Summary whose figures are already formatted
 * strings with a label.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Fix

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun summarize(
    state: OverviewUiState,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): Summary {
    // Sorting by time means lastOrNull is the newest point and zipWithNext pairs points in the
    // order they were recorded.
    val fixes = state.recordings.flatMap { it.fixes }.sortedBy { it.recordedAt }
    // Live: while the map follows the camper.
    if (state.following) {
        val latest = fixes.lastOrNull()
        val asOf = latest?.let { formatTime(it.recordedAt, zone) }
        return Summary(
            kicker = "// live",
            title = "Live-Position",
            subtitle = if (asOf != null) "Stand $asOf · aktualisiert alle 5 Sekunden"
                       else "Warte auf die erste Position …",
            figures = listOfNotNull(
                (latest?.speedKmh ?: currentSpeed(fixes))?.let { Figure(formatSpeed(it), "tempo") },
                fixes.takeIf { it.size > 1 }?.let { Figure(formatDistance(distance(it)), "strecke") },
                fixes.firstOrNull()?.let { Figure(formatTime(it.recordedAt, zone), "unterwegs seit") },
                latest?.elevation?.let { Figure(formatElevation(it), "höhe") },
            ),
        )
    }

    // No tracks and no snapshot yet: the data is still loading.
    if (state.tracks.isEmpty() && state.dataAsOf == null) {
        return Summary(
            kicker = "// fahrten",
            title = "Lade die Fahrten …",
            subtitle = "Beim ersten Start dauert das einen Moment.",
            figures = emptyList(),
            isLoading = true,
        )
    }

    // shown keeps the order of state.tracks, and a selected uuid that matches no track is silently
    // dropped.
    val shown = state.tracks.filter { it.uuid in state.selectedTrackUuids }
    if (shown.isEmpty()) {
        return Summary(
            kicker = "// auswahl",
            title = if (state.tracks.isEmpty()) "Noch keine Fahrten" else "Keine Fahrt gewählt",
            subtitle = if (state.tracks.isEmpty()) "Sobald der Camper fährt, erscheinen sie hier."
                       else "Zieh das Fenster hoch und tippe eine Fahrt oder Reise an.",
            figures = emptyList(),
        )
    }
    val trip = state.trips.firstOrNull { it.uuid == state.selectedTripUuid }
    // shown is non-empty at this point, so neither minByOrNull nor maxByOrNull returns null.
    val first = shown.minByOrNull { it.startDate }!!
    val last = shown.maxByOrNull { it.endDate }!!
    // latest is non-null only when exactly one track is shown.
    val latest = shown.singleOrNull()

    // Distance and driving time come from the shown tracks, while the pauses and max speed are
    // taken from every recording in the state.
    val figures = listOfNotNull(
        Figure(formatDistance(shown.sumOf { it.distanceMeters }), "strecke"),
        Figure(formatDuration(shown.fold(Duration.ZERO) { sum, t ->
            sum + Duration.between(t.startDate, t.endDate)
        }), "fahrzeit"),
        Figure(state.recordings.sumOf { it.stopOvers.size }.toString(), "pausen"),
        fixes.mapNotNull { it.speedKmh }.maxOrNull()?.let { Figure(formatSpeed(it), "max") },
    )

    // A selected trip wins over a single track, even if that trip contains only one shown track.
    return if (trip != null) {
        Summary(
            "// reise", trip.title,
            "${formatDate(first.startDate, zone)} – ${formatDate(last.endDate, zone)} · ${shown.size} Fahrten",
            figures,
        )
    } else if (latest != null) {
        Summary(
            if (latest.uuid == state.tracks.first().uuid) "// letzte fahrt" else "// fahrt",
            formatDay(latest.startDate, now, zone),
            "${formatTime(latest.startDate, zone)} – ${formatTime(latest.endDate, zone)} · ${latest.title}",
            figures,
        )
    } else {
        Summary(
            "// auswahl", "${shown.size} Fahrten",
            "${formatDate(first.startDate, zone)} – ${formatDate(last.endDate, zone)}",
            figures,
        )
    }
}

/** Current speed (km/h) from the last two trace points, when the capture didn't record it. */
private fun currentSpeed(fixes: List<Fix>): Double? {
    if (fixes.size < 2) return null
    val a = fixes[fixes.size - 2]
    val b = fixes[fixes.size - 1]
    // Duration.seconds truncates to whole seconds, so two points under a second apart give 0 and
    // are rejected below instead of dividing by zero.
    val seconds = Duration.between(a.recordedAt, b.recordedAt).seconds
    if (seconds <= 0) return null
    // For example, 50 m in 5 s is 10 m/s, which gives 36 km/h.
    return meters(a, b) / seconds * 3.6
}

private fun distance(fixes: List<Fix>): Double =
    fixes.zipWithNext { x, y -> meters(x, y) }.sum()

private const val EARTH_RADIUS_METERS = 6_371_000.0

private fun meters(a: Fix, b: Fix): Double {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    // This is the haversine term. A latitude difference of 0.001° alone gives about 111 m.
    val h = sin((lat2 - lat1) / 2).pow(2) +
        cos(lat1) * cos(lat2) * sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
    return 2 * EARTH_RADIUS_METERS * asin(sqrt(h))
}

/** The head of the overview's sheet. */
data class Summary(
    val kicker: String,
    val title: String,
    val subtitle: String,
    val figures: List<Figure>,
    val isLoading: Boolean = false,
)

/** One figure of a [Summary], e.g. "15,7 km" labelled "strecke". */
data class Figure(val value: String, val label: String)
