package it.veltera.camper.map

import android.content.Context
import android.graphics.Rect
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import it.veltera.camper.model.Fix
import it.veltera.camper.model.Recording
import it.veltera.camper.model.StopOver
import it.veltera.camper.ui.overview.formatDateTime
import it.veltera.camper.ui.overview.formatElevation
import it.veltera.camper.ui.overview.formatPause
import it.veltera.camper.ui.overview.formatSpeed
import it.veltera.camper.ui.theme.VelteraColors
import java.io.File
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** What the card shows for a tapped marker. */
data class MarkerInfo(val title: String, val detail: String)

// Colours that stand out on OSM tiles and from each other; the first is the app's accent.
private val TrackColors = listOf(
    VelteraColors.accent,
    Color(0xFFD6336C),
    Color(0xFF7048E8),
    Color(0xFF0B7285),
    Color(0xFF343A40),
)

/** Colour of the [index]-th track, cycling through a fixed palette. */
fun trackColor(index: Int): Color = TrackColors[Math.floorMod(index, TrackColors.size)]

private const val STREET_ZOOM = 15.0
private const val MAX_FIT_ZOOM = 17.0
private const val FIT_MARGIN_DP = 40f
private const val TRACK_WIDTH_DP = 5f

/** "Pause" with start time and duration. */
internal fun stopOverInfo(stopOver: StopOver, zone: ZoneId = ZoneId.systemDefault()): MarkerInfo =
    MarkerInfo(
        title = "Pause",
        detail = "${formatDateTime(stopOver.startedAt, zone)} · ${formatPause(stopOver.durationSeconds)}",
    )

/** Info for the latest fix of [recording], or null when it has no fixes. */
internal fun endPointInfo(recording: Recording, zone: ZoneId = ZoneId.systemDefault()): MarkerInfo? {
    val fix = recording.fixes.maxByOrNull { it.recordedAt } ?: return null
    return MarkerInfo(
        title = if (recording.key == "live") "Live-Position" else "Ende der Fahrt",
        detail = listOfNotNull(
            formatDateTime(fix.recordedAt, zone),
            fix.speedKmh?.let(::formatSpeed),
            fix.elevation?.let(::formatElevation),
        ).joinToString(" · "),
    )
}

/** OpenStreetMap with the given recordings, their end points and stop-overs. */
@Composable
fun CamperMap(
    recordings: List<Recording>,
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(0.dp),
    recenterTarget: Fix? = null,
    recenterRequests: Int = 0,
    onMarkerClick: (MarkerInfo) -> Unit = {},
) {
    val context = LocalContext.current
    val layoutDirection = LocalLayoutDirection.current
    val insets = with(LocalDensity.current) {
        Rect(
            padding.calculateLeftPadding(layoutDirection).roundToPx(),
            padding.calculateTopPadding().roundToPx(),
            padding.calculateRightPadding(layoutDirection).roundToPx(),
            padding.calculateBottomPadding().roundToPx(),
        )
    }
    val currentInsets by rememberUpdatedState(insets)
    val currentOnMarkerClick by rememberUpdatedState(onMarkerClick)
    val mapView = remember {
        configureOsmdroid(context)
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Readable labels on dense screens.
            setTilesScaledToDpi(true)
            controller.setZoom(11.0)
            controller.setCenter(GeoPoint(47.6, 11.35))
            onResume()
        }
    }
    DisposableEffect(mapView) { onDispose { mapView.onDetach() } }
    LaunchedEffect(mapView, recordings) {
        mapView.showRecordings(recordings) { currentOnMarkerClick(it) }
        mapView.fitTo(recordings.flatMap { it.fixes }, currentInsets)
    }
    // Only later changes of the counter are taps; its first value is not.
    val initialRequests = remember { recenterRequests }
    LaunchedEffect(mapView, recenterRequests) {
        val target = recenterTarget ?: return@LaunchedEffect
        if (recenterRequests == initialRequests) return@LaunchedEffect
        val ts = MapView.getTileSystem()
        val x01 = ts.getX01FromLongitude(target.longitude, true)
        val y01 = ts.getY01FromLatitude(target.latitude, true)
        mapView.controller.animateTo(centerFor(x01, y01, mapView.zoomLevelDouble, currentInsets))
    }
    // clipToBounds: a MapView otherwise draws over the whole window.
    AndroidView(factory = { mapView }, modifier = modifier.clipToBounds())
}

private val osmdroidConfigured = AtomicBoolean(false)

/** osmdroid settings, once per process before the first MapView. */
private fun configureOsmdroid(context: Context) {
    if (!osmdroidConfigured.compareAndSet(false, true)) return
    val base = File(context.filesDir, "osmdroid")
    Configuration.getInstance().apply {
        userAgentValue = context.packageName
        osmdroidBasePath = base
        osmdroidTileCache = File(base, "tiles")
    }
}

/** Replaces all overlays with tracks, stop-over markers and end-point markers. */
private fun MapView.showRecordings(recordings: List<Recording>, onClick: (MarkerInfo) -> Unit) {
    fun marker(lat: Double, lon: Double, info: MarkerInfo) = Marker(this).apply {
        position = GeoPoint(lat, lon)
        title = info.title
        setOnMarkerClickListener { _, _ -> onClick(info); true }
    }
    overlays.clear()
    recordings.forEachIndexed { index, recording ->
        overlays += Polyline().apply {
            setPoints(recording.fixes.map { GeoPoint(it.latitude, it.longitude) })
            outlinePaint.color = trackColor(index).toArgb()
            outlinePaint.strokeWidth = TRACK_WIDTH_DP * resources.displayMetrics.density
        }
    }
    // Markers after all tracks, so no line covers them.
    recordings.forEach { recording ->
        recording.stopOvers.forEach { overlays += marker(it.latitude, it.longitude, stopOverInfo(it)) }
        val end = recording.fixes.maxByOrNull { it.recordedAt } ?: return@forEach
        overlays += marker(end.latitude, end.longitude, endPointInfo(recording) ?: return@forEach)
    }
    invalidate()
}

/** Zooms and centres so that [fixes] fit into the area inside [insets]. */
private fun MapView.fitTo(fixes: List<Fix>, insets: Rect) {
    if (fixes.isEmpty()) return
    // The zoom depends on the view's size, known only after the first layout.
    if (!isLayoutOccurred) {
        addOnFirstLayoutListener { _, _, _, _, _ -> fitTo(fixes, insets) }
        return
    }
    val margin = (FIT_MARGIN_DP * resources.displayMetrics.density).roundToInt()
    val box = BoundingBox.fromGeoPoints(fixes.map { GeoPoint(it.latitude, it.longitude) })
    val ts = MapView.getTileSystem()
    val w = width - insets.left - insets.right - 2 * margin
    val h = height - insets.top - insets.bottom - 2 * margin
    // A single point (zero span) gives Double.MIN_VALUE, a too small view NaN.
    val zoom = ts.getBoundingBoxZoom(box, w, h).takeIf { it != Double.MIN_VALUE && it.isFinite() }
        ?.coerceIn(minZoomLevel, MAX_FIT_ZOOM) ?: STREET_ZOOM
    val x01 = (ts.getX01FromLongitude(box.lonWest, true) + ts.getX01FromLongitude(box.lonEast, true)) / 2
    val y01 = (ts.getY01FromLatitude(box.latNorth, true) + ts.getY01FromLatitude(box.latSouth, true)) / 2
    controller.setZoom(zoom)
    controller.setCenter(centerFor(x01, y01, zoom, insets))
}

/** Map centre that puts the point at ([x01], [y01]) in the middle of the area inside [insets]. */
private fun centerFor(x01: Double, y01: Double, zoom: Double, insets: Rect): GeoPoint {
    val ts = MapView.getTileSystem()
    val size = TileSystem.MapSize(zoom)
    return GeoPoint(
        ts.getLatitudeFromY01(y01 - (insets.top - insets.bottom) / 2.0 / size, true),
        ts.getLongitudeFromX01(x01 - (insets.left - insets.right) / 2.0 / size, true),
    )
}
