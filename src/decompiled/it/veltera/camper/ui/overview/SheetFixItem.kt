/*
 * Draws the item for one fix in a lazy list. It takes the fix at the given index and passes its
 * formatted recorded time to a0.b, then its speed and elevation to two PositionValue calls, each
 * paired with rowScope and a float of 1, 0.6 or 0.5. It folds two bit pairs into the changed mask
 * first. It draws only when g.D returns true and otherwise calls g.A().
 */
package it.veltera.camper.ui.overview

import androidx.compose.foundation.layout.b0
import androidx.compose.foundation.layout.c0
import androidx.compose.foundation.layout.w
import androidx.compose.foundation.layout.z
import androidx.compose.foundation.lazy.b
import androidx.compose.material3.a0
import androidx.compose.material3.p
import androidx.compose.runtime.g
import androidx.compose.runtime.g0
import androidx.compose.runtime.h
import androidx.compose.ui.f

import it.veltera.camper.model.Fix

/**
 * The callback only indexes into this list, so any index passed to invoke must be valid for it.
 */
private class SheetFixItem(
    private val items: List<Fix>,
) : (b, Int, g, Int) -> Unit {
    override fun invoke(`$this$items`: b, index: Int, g: g, changed: Int) {
        var `$changed` = changed
        h.d(g, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // When bits 0x6 of the incoming mask are clear, they are filled from g.V on the scope: 0x4
        // if true, 0x2 if false. A caller that already set either bit keeps its own value.
        if (`$changed` and 0x6 == 0) {
            `$changed` =
                `$changed` or (if (g.V(`$this$items`)) 0x4 else 0x2)
        }
        val `$dirty` = `$changed`
        // The index uses the same scheme in bits 0x30: 0x20 when g.i(index) is true, else 0x10.
        // Example: changed 0 with g.V true and g.i false gives 0x4 or 0x10 = 0x14.
        if (`$changed` and 0x30 == 0) {
            `$changed` = `$dirty` or (if (g.i(index)) 0x20 else 0x10)
        }
        // The first argument is false only when the masked bits equal exactly 0x92, as for an
        // incoming 0x92 with bit 0x1 clear. For 0x14, masking with 0x93 gives 0x10, so it is true.
        if (g.D(`$changed` and 0x93 != 0x92, `$changed` and 0x1)) {
            if (androidx.compose.runtime.h.c()) {
                androidx.compose.runtime.h.h(
                    802480018,
                    `$changed`,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws IndexOutOfBoundsException when index is not below items.size.
            val fix = items[index]
            g.W(-2120438769)
            h.d(g, "CN(fix)*308@15538L416:OverviewScreen.kt#o9sbwu")
            val modifier = w.e(
                androidx.compose.ui.g.a_3,
                androidx.compose.ui.unit.e.c(20.toFloat()),
                androidx.compose.ui.unit.e.c(3.toFloat())
            )
            val horizontalArrangement = androidx.compose.foundation.layout.g.a.b()
            val verticalAlignment = androidx.compose.ui.b.a_3.e()
            h.f(
                g,
                844473419,
                "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
            )
            val `container$iv` =
                z.a(horizontalArrangement, verticalAlignment, g, 0)
            h.f(
                g,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            val `currentCompositeKeyHash$iv` =
                androidx.compose.runtime.e.b(g, 0).hashCode()
            val `currentCompositionLocalMap$iv` = g.H()
            val `materialized$iv` =
                f.c(g, modifier)
            val uiNode = androidx.compose.ui.node.g.f_2
            val `factory$iv$iv` = uiNode.b()
            h.f(
                g,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            // When g.v() is not an androidx.compose.runtime.a, androidx.compose.runtime.e.d() is
            // called before the node calls below.
            if (g.v() !is androidx.compose.runtime.a) {
                androidx.compose.runtime.e.d()
            }
            g.s()
            // The factory from uiNode.b() reaches g.x only when g.m() is true; otherwise g.J()
            // runs and the factory goes unused.
            if (g.m()) {
                g.x(`factory$iv$iv`)
            } else {
                g.J()
            }
            // Each g0 call below pairs a value gathered earlier (container, local map, key hash,
            // materialized modifier) with a uiNode member; g0.c takes only the member.
            val `$this$update$iv$iv` = g0.a(g)
            g0.d(
                `$this$update$iv$iv`,
                `container$iv`,
                uiNode.d()
            )
            g0.d(
                `$this$update$iv$iv`,
                `currentCompositionLocalMap$iv`,
                uiNode.f()
            )
            g0.b(
                `$this$update$iv$iv`,
                `currentCompositeKeyHash$iv`,
                uiNode.c()
            )
            g0.c(
                `$this$update$iv$iv`,
                uiNode.a()
            )
            g0.d(
                `$this$update$iv$iv`,
                `materialized$iv`,
                uiNode.e()
            )
            h.f(
                g,
                1456264949,
                "C101@5233L9:Row.kt#2w3rfo"
            )
            val rowScope: b0 = c0.a
            h.f(
                g,
                460911766,
                "C309@15682L10,309@15623L114,310@15762L70,311@15857L75:OverviewScreen.kt#o9sbwu"
            )
            val time = formatDateTime(fix.recordedAt)
            val titleMedium = p.a.d(g, p.b).k()
            a0.b(
                time,
                b0.b(
                    rowScope,
                    androidx.compose.ui.g.a_3,
                    1.toFloat(),
                    false,
                    2,
                    null
                ),
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                titleMedium,
                g,
                0,
                0,
                131068
            )
            // A null speed is passed on as null rather than formatted. Example: null gives null,
            // while any other value gives formatSpeed(speedKmh). Elevation below follows the same
            // rule.
            val speedKmh = fix.speedKmh
            PositionValue(
                if (speedKmh != null) formatSpeed(speedKmh) else null,
                b0.b(
                    rowScope,
                    androidx.compose.ui.g.a_3,
                    0.6f,
                    false,
                    2,
                    null
                ),
                g,
                0
            )
            val elevation = fix.elevation
            PositionValue(
                if (elevation != null) formatElevation(elevation) else null,
                b0.b(
                    rowScope,
                    androidx.compose.ui.g.a_3,
                    0.5f,
                    false,
                    2,
                    null
                ),
                g,
                0
            )
            // These five h.e calls, with g.T between the second and third, mirror in reverse the
            // five h.f calls and g.s above, and g.K mirrors g.W.
            h.e(g)
            h.e(g)
            g.T()
            h.e(g)
            h.e(g)
            h.e(g)
            g.K()
            if (androidx.compose.runtime.h.c()) {
                androidx.compose.runtime.h.g()
            }
        } else {
            g.A()
        }
    }
}
