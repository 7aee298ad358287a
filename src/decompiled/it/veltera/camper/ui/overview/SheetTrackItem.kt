/*
 * Draws the card for one track in a lazy list. The track at the given index gets a color only when
 * its uuid appears in the selected list. Its action is a ToggleTrackAction kept through composer.g
 * and composer.M and rebuilt when needed. The mask handling and the g.D gate use the same bit
 * scheme as the fix items.
 */
package it.veltera.camper.ui.overview

import androidx.compose.foundation.layout.w
import androidx.compose.foundation.lazy.b
import androidx.compose.runtime.g
import androidx.compose.runtime.h

import it.veltera.camper.map.trackColor
import it.veltera.camper.model.Track

private class SheetTrackItem(
    private val items: List<Track>,
    private val selected: List<Track>,
    private val viewModel: OverviewViewModel,
) : (b, Int, g, Int) -> Unit {
    override fun invoke(`$this$items`: b, index: Int, composer: g, changed: Int) {
        var `$changed` = changed
        h.d(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        if (`$changed` and 0x6 == 0) {
            `$changed` =
                `$changed` or (if (composer.V(`$this$items`)) 0x4 else 0x2)
        }
        val `$dirty` = `$changed`
        if (`$changed` and 0x30 == 0) {
            `$changed` = `$dirty` or (if (composer.i(index)) 0x20 else 0x10)
        }
        if (composer.D(`$changed` and 0x93 != 0x92, `$changed` and 0x1)) {
            if (androidx.compose.runtime.h.c()) {
                androidx.compose.runtime.h.h(
                    802480018,
                    `$changed`,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val track = items[index]
            composer.W(-358156371)
            h.d(composer, "CN(track)*292@14770L37,289@14628L284:OverviewScreen.kt#o9sbwu")
            // A selected track is colored by its position in the selection.
            var colorIndex = -0x1
            // Only uuid is compared, and the loop stops at the first match, so duplicate uuids in
            // selected resolve to the earliest position. Example: selected A, B, C with track B
            // gives colorIndex 1 and trackColor(1). A track not in selected keeps -1 and gets a
            // null color.
            var position = 0
            val iterator = selected.iterator()
            while (iterator.hasNext()) {
                val selectedTrack = iterator.next()
                if (selectedTrack.uuid == track.uuid) {
                    colorIndex = position
                    break
                }
                ++position
            }
            val color = if (colorIndex >= 0) trackColor(colorIndex) else null
            h.f(composer, 1512473875, "CC(remember):OverviewScreen.kt#9igjgp")
            // Boolean or does not short-circuit, so composer.l runs for both viewModel and track
            // every time. A new action is built and stored when either call returns true or when
            // the stored value equals g.a_3.a().
            val `invalid$iv` = composer.l(viewModel) or composer.l(track)
            var `it$iv` = composer.g()
            if (`invalid$iv` || `it$iv` == g.a_3.a()) {
                val `value$iv` = ToggleTrackAction(viewModel, track)
                composer.M(`value$iv`)
                `it$iv` = `value$iv`
            }
            h.e(composer)
            // TrackCard receives the track, its nullable color, the cached action and a w.e
            // modifier built from 16 and 4.
            TrackCard(
                track,
                color,
                `it$iv` as () -> Unit,
                w.e(
                    androidx.compose.ui.g.a_3,
                    androidx.compose.ui.unit.e.c(0x10.toFloat()),
                    androidx.compose.ui.unit.e.c(0x4.toFloat())
                ),
                composer,
                Track.`$stable` or 0xc00,
                0
            )
            composer.K()
            if (androidx.compose.runtime.h.c()) {
                androidx.compose.runtime.h.g()
            }
        } else {
            composer.A()
        }
    }
}
