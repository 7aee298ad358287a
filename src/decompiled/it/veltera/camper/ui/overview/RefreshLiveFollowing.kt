package it.veltera.camper.ui.overview

import androidx.compose.runtime.f0

/** Refreshes the live data using the follow setting of the current overview state. */
private suspend fun refreshLiveFollowing(
    viewModel: OverviewViewModel,
    state: f0<OverviewUiState>,
) {
    // The follow flag is read once, so the refresh uses its value at call time; a toggle after
    // this point does not change this call.
    val followingSnapshot = state.value.following
    viewModel.refreshLive(followingSnapshot)
}
