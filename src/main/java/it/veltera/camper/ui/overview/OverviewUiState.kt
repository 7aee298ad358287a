package it.veltera.camper.ui.overview

import it.veltera.camper.model.Fix
import it.veltera.camper.model.Recording
import it.veltera.camper.model.Track
import it.veltera.camper.model.Trip
import java.time.Instant

enum class CamperStatus { LOADING, PARKED, MOVING, OFFLINE }

data class OverviewUiState(
    val status: CamperStatus = CamperStatus.LOADING,
    val following: Boolean = false,
    val trips: List<Trip> = emptyList(),
    val tracks: List<Track> = emptyList(),
    val selectedTripUuid: String? = null,
    val selectedTrackUuids: List<String> = emptyList(),
    /** The live recording while following, else the selected tracks' recordings. */
    val recordings: List<Recording> = emptyList(),
    val recenterTarget: Fix? = null,
    /** When the shown data was last fetched. */
    val dataAsOf: Instant? = null,
)
