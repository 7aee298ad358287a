package it.veltera.camper.data.remote

import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * In-memory stand-in for the server's routes, producing the same DTOs the real API would.
 *
 * **The clock runs**: registration starts a wall-clock timer, and the account *changes phase
 * while the app waits*. It is unconfirmed for a while, then pending approval, then either granted
 * or revoked. The outcome is deterministic: an email containing "gone" ends, at 60s, in a refusal;
 * everyone else is admitted.
 */
class FakeAppApi(
    private val clock: () -> Instant = Instant::now,
    /** Pretend connectivity; while it answers false every route throws an [IOException]. */
    private val hasNetwork: () -> Boolean = { true },
) : AppApi {
    private var registeredAt: Instant? = null
    private var email: String? = null

    private fun requireNetwork() {
        if (!hasNetwork()) throw IOException("No network")
    }

    // Registering again replaces the email and restarts every phase from zero.
    override suspend fun register(email: String, installation: Installation) {
        requireNetwork()
        this.email = email
        this.registeredAt = clock()
    }

    // The phase follows the seconds elapsed since registering; without a registration the timer
    // starts on the first check.
    override suspend fun checkAccess(): AccessCheck {
        requireNetwork()

        // With no registration the timer is set to this check, so elapsed is about 0 and the first
        // answer is unconfirmed.
        val elapsed = clock().epochSecond - (registeredAt ?: clock().also { registeredAt = it }).epochSecond

        return when {
            elapsed < 20L -> AccessCheck.INSTALLATION_UNCONFIRMED
            elapsed < 40L -> AccessCheck.USER_PENDING_APPROVAL
            // Between 40s and 60s a "gone" address is still granted (at 50s granted, at 60s
            // revoked); a missing email or one without the lowercase "gone" stays granted.
            email?.contains("gone") == true && elapsed >= 60L -> AccessCheck.USER_REVOKED
            else -> AccessCheck.GRANTED
        }
    }

    override suspend fun trips(etag: String?): Fetched<List<TripDto>> {
        requireNetwork()

        // Only an exact match, quotes included, yields NotModified; null or any other tag gets the
        // full list.
        return if (etag == TRIPS_ETAG) Fetched.NotModified else Fetched.Changed(listOf(TRIP), TRIPS_ETAG)
    }

    override suspend fun tracks(etag: String?): Fetched<List<TrackDto>> {
        requireNetwork()

        return if (etag == TRACKS_ETAG) Fetched.NotModified else Fetched.Changed(TRACKS, TRACKS_ETAG)
    }

    override suspend fun positions(trackUuids: List<String>): List<TrackPositionsDto> {
        requireNetwork()

        // Unknown uuids are dropped without error, and the rest keep the requested order.
        return trackUuids.mapNotNull { POSITIONS[it] }
    }

    override suspend fun latestRelease(): ReleaseDto {
        requireNetwork()

        return ReleaseDto(
            versionCode = 10_101,
            versionName = "1.1.0-fake",
            releaseNotes = "Eine neue Version der Attrappe",
            downloadUrl = "https://example.org/camper.apk",
        )
    }

    override suspend fun live(): LiveDto {
        requireNetwork()

        // A replayed path repeats every LIVE_WINDOW_SECONDS and pretends to be live.
        val now = clock()

        val youngestAge = now.epochSecond % LIVE_WINDOW_SECONDS

        // For the rest of each window the pretend camper is parked and no path is reported.
        if (youngestAge >= LIVE_MOVING_SECONDS) return LiveDto(moving = false)

        // youngestAge is 0..179 here, so step is 0..17 and progress stays below 1 (at most 17/18).
        val step = (youngestAge / 10).toInt()
        // Point i is 10·i seconds after the window start; with youngestAge 95 there are 10 points,
        // from now-95s to now-5s.
        val path = (0 until step + 1).map { i ->
            val progress = i / 18.0

            PositionDto(
                iso(now.minusSeconds(youngestAge - i * 10L)),
                lat = 47.5823 - 0.03 * progress,
                lon = 11.3047 + 0.08 * progress,
                speedKmh = if (i == 0) 0.0 else 42.0,
            )
        }

        // moving turns true from four points on, that is from 30s into the window.
        return LiveDto(path, moving = path.size > 3)
    }

    private companion object {
        /**
         * Moving for 180s of each 300s window leaves 120s parked.
         */
        const val LIVE_MOVING_SECONDS = 180L

        const val LIVE_WINDOW_SECONDS = 300L

        const val TRIPS_ETAG = "\"fake-trips-1\""

        const val TRACKS_ETAG = "\"fake-tracks-1\""

        const val KESSELBERG = "00000000-0000-4000-8000-0000000000a1"

        const val SEE = "00000000-0000-4000-8000-0000000000a2"

        val DAY1 = Instant.parse("2026-10-23T08:00:00Z")

        val DAY2 = Instant.parse("2026-10-24T09:30:00Z")

        // Each row: minutes after the start, latitude, longitude, speed in km/h, altitude in metres.
        val KESSELBERG_ROWS = listOf(
            listOf(0.0, 47.6588, 11.3705, 0.0, 601.0),
            listOf(4.0, 47.6512, 11.3602, 48.0, 604.0),
            listOf(9.0, 47.6395, 11.3489, 52.0, 612.0),
            listOf(14.0, 47.6268, 11.3421, 31.0, 742.0),
            listOf(20.0, 47.6142, 11.3366, 27.0, 858.0),
            listOf(65.0, 47.6015, 11.3312, 36.0, 804.0),
            listOf(71.0, 47.5911, 11.3194, 58.0, 802.0),
            listOf(78.0, 47.5823, 11.3047, 44.0, 803.0),
        )

        val SEE_ROWS = listOf(
            listOf(0.0, 47.5823, 11.3047, 0.0, 803.0),
            listOf(6.0, 47.5741, 11.3215, 42.0, 802.0),
            listOf(12.0, 47.5689, 11.3433, 47.0, 805.0),
            listOf(19.0, 47.5602, 11.3641, 39.0, 808.0),
            listOf(25.0, 47.5551, 11.3798, 33.0, 806.0),
        )

        /**
         * The trip ends an hour after the second track starts, past that track's 25 minutes.
         */
        val TRIP = TripDto(
            uuid = "00000000-0000-4000-8000-0000000000b1",
            name = "Herbst am Walchensee",
            startedAt = iso(DAY1),
            endedAt = iso(DAY2.plusSeconds(3600)),
            trackUuids = listOf(KESSELBERG, SEE),
        )

        val TRACKS = listOf(
            track(SEE, "Von Walchensee nach Einsiedl", 6310.0, DAY2, SEE_ROWS),
            track(
                KESSELBERG,
                "Von Kochel am See nach Walchensee",
                9420.0,
                DAY1,
                KESSELBERG_ROWS,
            ),
        )

        val POSITIONS = mapOf(
            KESSELBERG to TrackPositionsDto(
                KESSELBERG,
                positions(DAY1, KESSELBERG_ROWS),
                listOf(StopOverDto(47.6142, 11.3366, iso(DAY1.plusSeconds(1200)), durationSeconds = 2700)),
            ),
            SEE to TrackPositionsDto(SEE, positions(DAY2, SEE_ROWS)),
        )

        /**
         * The end is the start plus the last row's minutes; 78 minutes after 08:00Z gives 09:18Z.
         */
        fun track(
            uuid: String,
            title: String,
            distance: Double,
            start: Instant,
            rows: List<List<Double>>,
        ) = TrackDto(
            uuid,
            title,
            distance,
            iso(start),
            iso(start.plusSeconds(rows.last()[0].toLong() * 60)),
            rows.size,
            "${rows.size}-${rows.size}",
        )

        // Row minutes are offsets from the track start.
        fun positions(start: Instant, rows: List<List<Double>>) = rows.map { row ->
            PositionDto(
                timestamp = iso(start.plusSeconds(row[0].toLong() * 60)),
                lat = row[1],
                lon = row[2],
                altitudeMetres = row[4],
                speedKmh = row[3],
            )
        }

        // Formatted at a fixed +02:00 offset.
        fun iso(instant: Instant) = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            .format(instant.atOffset(ZoneOffset.ofHours(2)))
    }
}
