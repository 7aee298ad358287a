/*
 * Emits the trip's title through a single a0.b call. It draws only when g.D returns true and calls
 * g.A() otherwise.
 */
package it.veltera.camper.ui.overview

import androidx.compose.material3.a0
import androidx.compose.runtime.g
import androidx.compose.runtime.h

import it.veltera.camper.model.Trip

private class SheetTripTitle(
    private val trip: Trip,
) : (g, Int) -> Unit {
    override fun invoke(g: g, changed: Int) {
        h.d(g, "C269@13724L16:OverviewScreen.kt#o9sbwu")
        // Only bits 0x3 are checked. The first argument is false when they equal exactly 0x2, as
        // for changed 0x2 or 0x6, and true for 0x0, 0x1 or 0x3.
        if (g.D(changed and 0x3 != 0x2, changed and 0x1)) {
            if (androidx.compose.runtime.h.c()) {
                androidx.compose.runtime.h.h(
                    1464351992,
                    changed,
                    -0x1,
                    "it.veltera.camper.ui.overview.SheetContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OverviewScreen.kt:269)"
                )
            }
            a0.b(trip.title, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, g, 0, 0, 262142)
            if (androidx.compose.runtime.h.c()) {
                androidx.compose.runtime.h.g()
            }
        } else {
            g.A()
        }
    }
}
