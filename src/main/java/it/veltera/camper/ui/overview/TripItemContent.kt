package it.veltera.camper.ui.overview

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text

import it.veltera.camper.model.Trip

/** Trip list: one filter chip per trip, the selected trip shown as selected. */
internal fun LazyListScope.TripItemContent(items: List<Trip>, state: OverviewUiState, viewModel: OverviewViewModel) {
    // A chip shows as selected only when its uuid equals state.selectedTripUuid; if none match, no
    // chip is selected.
    items(items) { trip ->
        FilterChip(
            selected = trip.uuid == state.selectedTripUuid,
            onClick = { viewModel.selectTrip(trip) },
            label = { Text(trip.title) },
        )
    }
}
