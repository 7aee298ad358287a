/*
 * Draws the speed and elevation of recordings as two lines on one Vico chart in Compose. Fixes
 * from all recordings are merged and sorted by recordedAt, reduced by chartPoints to at most
 * MAX_POINTS averaged points, then split into two series whose x values are point indices, not
 * times. A LaunchedEffect pushes both series into one model producer as two line models, one for
 * each layer, in the order the layers are declared. The speed layer uses the start axis; the
 * elevation layer uses the end axis and ElevationRange. Scroll and zoom are disabled, so the whole
 * series is shown at once.
 */
package it.veltera.camper.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.Zoom
import com.patrykandpatrick.vico.compose.cartesian.axis.Axis
import com.patrykandpatrick.vico.compose.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.compose.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.compose.cartesian.data.CartesianLayerRangeProvider
import com.patrykandpatrick.vico.compose.cartesian.data.lineModel
import com.patrykandpatrick.vico.compose.cartesian.layer.LineCartesianLayer
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberLine
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberLineCartesianLayer
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.cartesian.rememberVicoScrollState
import com.patrykandpatrick.vico.compose.cartesian.rememberVicoZoomState
import com.patrykandpatrick.vico.compose.common.Fill
import com.patrykandpatrick.vico.compose.common.ProvideVicoTheme
import com.patrykandpatrick.vico.compose.common.data.ExtraStore
import com.patrykandpatrick.vico.compose.m3.common.rememberM3VicoTheme
import it.veltera.camper.model.Fix
import it.veltera.camper.model.Recording
import it.veltera.camper.ui.theme.VelteraColors

/**
 * Above this many fixes, chartPoints averages windows of consecutive fixes instead of plotting
 * each one.
 */
private const val MAX_POINTS = 300
private val SpeedColor = Color(0xFFF6A96B)
private val ElevationColor = VelteraColors.accent

/**
 * Speed and elevation of all fixes of the given recordings, in time order, on one chart
 * with speed on the start axis and elevation on the end axis.
 */
@Composable
fun SpeedElevationChart(recordings: List<Recording>, modifier: Modifier = Modifier) {
    // Keyed on recordings, so the merge, sort and averaging rerun only when a different recording
    // list is passed.
    val points = remember(recordings) {
        chartPoints(recordings.flatMap { it.fixes }.sortedBy { it.recordedAt })
    }
    // The x value is the index in points, which keeps both series aligned even where values are
    // missing. For example, points (10, null), (null, 600), (12, 610) give speed (0,10),(2,12) and
    // elevation (1,600),(2,610).
    val speedPoints = remember(points) { points.mapIndexedNotNull { index, p -> p.speedKmh?.let { index to it } } }
    val elevationPoints = remember(points) { points.mapIndexedNotNull { index, p -> p.elevation?.let { index to it } } }
    // With fewer than two values on either series there is no line to draw.
    if (speedPoints.size < 2 || elevationPoints.size < 2) return

    // Remembered without a key, so one producer lives across recompositions and receives each new
    // pair of series.
    val modelProducer = remember { CartesianChartModelProducer() }
    // Reruns whenever either series changes and replaces the chart's model in a single
    // transaction.
    LaunchedEffect(speedPoints, elevationPoints) {
        modelProducer.runTransaction {
            // The first line model feeds the first declared layer (speed) and the second feeds the
            // elevation layer, so this order must match the layer order below.
            lineModel {
                series(speedPoints.map { it.first }, speedPoints.map { it.second })
            }
            lineModel {
                series(elevationPoints.map { it.first }, elevationPoints.map { it.second })
            }
        }
    }

    // A text legend sits above the chart, using the same colours as the two lines.
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            Text("● Tempo km/h", color = SpeedColor, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.width(16.dp))
            Text("● Höhe m", color = ElevationColor, style = MaterialTheme.typography.labelMedium)
        }
        // Takes axis line and label colours from the Material colour scheme.
        ProvideVicoTheme(
            rememberM3VicoTheme(
                lineColor = MaterialTheme.colorScheme.outlineVariant,
                textColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        ) {
            // The speed layer keeps the default range, while the elevation layer gets
            // ElevationRange; each layer is bound to its own vertical axis.
            CartesianChartHost(
                chart = rememberCartesianChart(
                    rememberLineCartesianLayer(
                        LineCartesianLayer.LineProvider.series(line(SpeedColor)),
                        verticalAxisPosition = Axis.Position.Vertical.Start,
                    ),
                    rememberLineCartesianLayer(
                        LineCartesianLayer.LineProvider.series(line(ElevationColor)),
                        rangeProvider = ElevationRange,
                        verticalAxisPosition = Axis.Position.Vertical.End,
                    ),
                    startAxis = VerticalAxis.rememberStart(),
                    endAxis = VerticalAxis.rememberEnd(),
                ),
                modelProducer = modelProducer,
                scrollState = rememberVicoScrollState(scrollEnabled = false),
                zoomState = rememberVicoZoomState(zoomEnabled = false, initialZoom = Zoom.Content),
            )
        }
    }
}

/**
 * Each line gets a solid stroke and a fill underneath it in the same colour at 15% opacity.
 */
@Composable
private fun line(color: Color) = LineCartesianLayer.rememberLine(
    fill = LineCartesianLayer.LineFill.single(Fill(color)),
    areaFill = LineCartesianLayer.AreaFill.single(Fill(color.copy(alpha = 0.15f))),
)

/** Averages consecutive runs of fixes into single points so that at most [MAX_POINTS] points are plotted. */
internal fun chartPoints(fixes: List<Fix>): List<ChartPoint> {
    // At or under the cap, each fix becomes exactly one point with its values unchanged.
    if (fixes.size <= MAX_POINTS) return fixes.map { ChartPoint(it.speedKmh, it.elevation) }
    // Ceiling division gives the smallest window that keeps the count within the cap. With 301
    // fixes the window is 2, giving 151 points; with 1000 fixes it is 4, giving 250 points.
    val windowSize = (fixes.size + MAX_POINTS - 1) / MAX_POINTS
    // The last window may be shorter. Each value is averaged over the non-null entries only, and a
    // window with no values yields null.
    return fixes.chunked(windowSize).map { window ->
        ChartPoint(
            speedKmh = window.mapNotNull { it.speedKmh }.takeIf { it.isNotEmpty() }?.average(),
            elevation = window.mapNotNull { it.elevation }.takeIf { it.isNotEmpty() }?.average(),
        )
    }
}

/** One plotted point; a null value leaves a gap in its series. */
internal data class ChartPoint(val speedKmh: Double?, val elevation: Double?)

/** Spans the elevation axis over the data, so 600-860 m fill the height instead of starting at 0. */
internal object ElevationRange : CartesianLayerRangeProvider {
    /**
     * The data minimum is used as the axis floor instead of zero.
     */
    override fun getMinY(minY: Double, maxY: Double, extraStore: ExtraStore) = minY

    // A flat profile still gets a range of one metre.
    override fun getMaxY(minY: Double, maxY: Double, extraStore: ExtraStore) = maxY.coerceAtLeast(minY + 1)
}
