package it.veltera.camper.model

import java.time.Instant

/** One recorded position. */
data class Fix(
    val recordedAt: Instant,
    val latitude: Double,
    val longitude: Double,
    val elevation: Double?,
    val speedKmh: Double?,
)

/** A pause of [durationSeconds] that began at [startedAt]. */
data class StopOver(
    val latitude: Double,
    val longitude: Double,
    val startedAt: Instant,
    val durationSeconds: Long,
)

/** The fixes and stop-overs of one track, or of the live recording ([key] "live"). */
data class Recording(
    val key: String,
    val fixes: List<Fix>,
    val stopOvers: List<StopOver>,
)

data class Track(
    val uuid: String,
    val title: String,
    val distanceMeters: Double,
    val startDate: Instant,
    val endDate: Instant,
    val positionCount: Int,
)

/** A trip and its tracks, in trip order. */
data class Trip(
    val uuid: String,
    val title: String,
    val startDate: Instant,
    val endDate: Instant,
    val trackUuids: List<String>,
)

/** Whether the camper moved when the live recording was fetched at [fetchedAt]. */
data class LiveState(
    val moving: Boolean,
    val fetchedAt: Instant,
)
