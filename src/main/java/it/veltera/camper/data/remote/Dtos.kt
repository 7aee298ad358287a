package it.veltera.camper.data.remote

// Times are ISO-8601 strings with an offset, as the service sends them.

data class TripDto(
    val uuid: String,
    val name: String,
    val startedAt: String,
    val endedAt: String,
    val trackUuids: List<String>,
)

data class TrackDto(
    val uuid: String,
    val title: String,
    val distanceMeters: Double,
    val startDate: String,
    val endDate: String,
    val positionCount: Int,
    val positionsRevision: String,
)

data class TrackPositionsDto(
    val trackUuid: String,
    val positions: List<PositionDto>,
    val stopOvers: List<StopOverDto> = emptyList(),
)

/** Live positions carry no altitude; speed and altitude may be absent. */
data class PositionDto(
    val timestamp: String,
    val lat: Double,
    val lon: Double,
    val altitudeMetres: Double? = null,
    val speedKmh: Double? = null,
)

data class StopOverDto(
    val latitude: Double,
    val longitude: Double,
    val startedAt: String,
    val durationSeconds: Long,
)

data class ReleaseDto(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    val downloadUrl: String,
)

/** [moving] is true while the camper moves. */
data class LiveDto(
    val positions: List<PositionDto> = emptyList(),
    val moving: Boolean,
    val stopOvers: List<StopOverDto> = emptyList(),
)
