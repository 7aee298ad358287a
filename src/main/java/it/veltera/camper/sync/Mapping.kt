/*
 * Maps remote trip, track, position and stop-over DTOs to local entities, parsing each offset
 * timestamp string into an Instant through instant. The position and stop-over mappers take the
 * recording key from the caller, not from the DTO.
 */
package it.veltera.camper.sync

import it.veltera.camper.data.local.PositionEntity
import it.veltera.camper.data.local.StopOverEntity
import it.veltera.camper.data.local.TrackEntity
import it.veltera.camper.data.local.TripEntity
import it.veltera.camper.data.local.TripTrackEntity
import it.veltera.camper.data.remote.PositionDto
import it.veltera.camper.data.remote.StopOverDto
import it.veltera.camper.data.remote.TrackDto
import it.veltera.camper.data.remote.TripDto
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Throws DateTimeParseException when the string lacks an offset or is malformed, and every mapper
 * below lets that exception propagate.
 */
internal fun instant(iso: String): Instant = OffsetDateTime.parse(iso).toInstant()

internal fun TripDto.toEntity() = TripEntity(uuid, name, instant(startedAt), instant(endedAt))

/**
 * Builds one row per track uuid, tagged with its list index, so uuids [a, b] give (uuid, a, 0) and
 * (uuid, b, 1).
 */
internal fun TripDto.toTripTracks(): List<TripTrackEntity> =
    trackUuids.mapIndexed { i, t -> TripTrackEntity(uuid, t, i) }

internal fun TrackDto.toEntity() = TrackEntity(
    uuid,
    title,
    distanceMeters,
    instant(startDate),
    instant(endDate),
    positionCount,
    positionsRevision,
)

internal fun PositionDto.toEntity(recording: String) =
    PositionEntity(
        recording = recording,
        recordedAt = instant(timestamp),
        latitude = lat,
        longitude = lon,
        elevation = altitudeMetres,
        speedKmh = speedKmh,
    )

internal fun StopOverDto.toEntity(recording: String) =
    StopOverEntity(
        recording = recording,
        latitude = latitude,
        longitude = longitude,
        startedAt = instant(startedAt),
        durationSeconds = durationSeconds,
    )
