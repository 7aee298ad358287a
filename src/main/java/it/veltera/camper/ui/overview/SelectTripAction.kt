/*
 * Calls selectTrip on the view model with the captured trip when invoked.
 */
package it.veltera.camper.ui.overview

import it.veltera.camper.model.Trip

private class SelectTripAction(
    private val viewModel: OverviewViewModel,
    private val trip: Trip,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectTrip(trip)
    }
}
