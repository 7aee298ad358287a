/*
 * Calls viewModel.toggleFollowing() when invoked and holds no other state.
 */
package it.veltera.camper.ui.overview

private class ToggleFollowingAction(
    private val viewModel: OverviewViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFollowing()
    }
}
