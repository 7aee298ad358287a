/*
 * Draws the overview screen: a full-screen map under a bottom sheet, with status, marker, update
 * and recenter controls floating over the map's top-end corner. OverviewScreen collects the view
 * model's state while the lifecycle is at least STARTED. It passes that state down to StatusCard,
 * MarkerCard, CamperMap and SheetContent, and sends taps back through view model calls such as
 * toggleFollowing, selectTrip and toggleTrack. Some state stays local to the screen: the dismissed
 * update version, a recenter counter and the tapped marker. The sheet stacks a summary, a
 * speed/elevation chart, trip chips, track cards and a raw position list, each shown only when its
 * data is present.
 */
package it.veltera.camper.ui.overview

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import it.veltera.camper.R
import it.veltera.camper.chart.SpeedElevationChart
import it.veltera.camper.map.CamperMap
import it.veltera.camper.map.MarkerInfo
import it.veltera.camper.model.Track
import it.veltera.camper.ui.theme.VelteraColors
import it.veltera.camper.ui.theme.MonoFamily
import it.veltera.camper.ui.update.UpdateBanner
import it.veltera.camper.update.UpdateState

/**
 * Caps how many position rows are composed when the list is expanded, while the toggle button
 * still counts every fix. With 1200 fixes, the button reads "1200 Positionen anzeigen" but only
 * the 300 newest rows appear.
 */
private const val MAX_POSITION_ROWS = 300

/**
 * Height of the collapsed sheet, not counting the navigation bar. The same value is used as the
 * map's bottom padding, so fitted map content ends where the peeking sheet begins.
 */
private val SheetPeek = 196.dp

/** Room above the map content reserved for the floating status card. */
private val StatusCardSpace = 112.dp

/**
 * The map fills the screen; the track data lives in a draggable bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverviewScreen(viewModel: OverviewViewModel, update: UpdateState, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen does not
    // recompose from new emissions.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on following, so toggling live mode cancels this effect and starts it again, and
    // refresh runs at once in the new mode. repeatOnLifecycle starts the block each time the
    // screen reaches STARTED and cancels it on STOP.
    LaunchedEffect(state.following) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.refresh() }
    }

    // Both insets are read during composition, so the sheet peek, map padding and sheet height
    // limit follow inset changes such as rotation or gesture-navigation toggles.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Update banner dismissal is per-version: a newer version shows it again.
    val dismissedUpdate = rememberSaveable { mutableStateOf<String?>(null) }
    // Single shared recenter pulse, fired by the FAB.
    var recenterRequests by rememberSaveable { mutableIntStateOf(0) }
    // Marker the user tapped on the map. Cleared whenever the visible content
    // changes so a stale info card can't linger over the wrong point.
    var markerInfo by remember { mutableStateOf<MarkerInfo?>(null) }
    // Also runs on first composition, where clearing the already null marker changes nothing. The
    // marker is held with remember, not rememberSaveable, so an open info card does not survive
    // activity recreation.
    LaunchedEffect(state.selectedTripUuid, state.selectedTrackUuids, state.following) {
        markerInfo = null
    }

    // The scaffold state is remembered here, so the sheet's expanded or collapsed position is kept
    // across recompositions of this screen.
    BottomSheetScaffold(
        modifier = modifier,
        scaffoldState = rememberBottomSheetScaffoldState(),
        sheetPeekHeight = SheetPeek + navBottom,
        sheetContainerColor = MaterialTheme.colorScheme.surface,
        sheetContent = {
            // Keeps the expanded sheet below the status bar and its content
            // above the navigation bar.
            BoxWithConstraints {
                // BoxWithConstraints supplies maxHeight, the space the sheet may use. With 800dp
                // available and a 24dp status bar, the sheet content is capped at 768dp and its
                // last item sits above the navigation bar padding.
                SheetContent(
                    state = state,
                    viewModel = viewModel,
                    modifier = Modifier
                        .heightIn(max = maxHeight - statusBarTop - 8.dp)
                        .padding(bottom = navBottom),
                )
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            // recenterRequests works as a pulse: each FAB tap raises the integer, so the map sees
            // a new value even when recenterTarget has not changed. onMarkerClick stores the
            // tapped marker, and that alone makes MarkerCard appear.
            CamperMap(
                recordings = state.recordings,
                modifier = Modifier.fillMaxSize(),
                // Keeps fitted content clear of the status card on top and
                // the collapsed sheet at the bottom.
                padding = PaddingValues(
                    top = statusBarTop + StatusCardSpace,
                    bottom = SheetPeek + navBottom,
                ),
                recenterTarget = state.recenterTarget,
                recenterRequests = recenterRequests,
                onMarkerClick = { markerInfo = it },
            )
            // Overlay cards, anchored top-end below the status bar.
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(16.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Always composed first in the overlay column; the marker card, update banner and
                // FAB stack beneath it, each 12dp apart.
                StatusCard(
                    state = state,
                    onToggleFollowing = viewModel::toggleFollowing,
                )
                // The card's close button clears markerInfo, which removes the card on the next
                // composition.
                markerInfo?.let { info ->
                    MarkerCard(
                        info = info,
                        onClose = { markerInfo = null },
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
                // The is-check smart-casts update so versionName can be read. The banner is hidden
                // only while the available version equals the stored dismissed one. Dismissing 1.4
                // hides it, and a later 1.5 differs from that stored string, so the banner shows
                // again.
                if (update is UpdateState.Available && update.versionName != dismissedUpdate.value) {
                    UpdateBanner(
                        update = update,
                        onDismiss = { dismissedUpdate.value = update.versionName },
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
                // The FAB exists only while there is a target to recenter on, so a tap never
                // raises the counter without a destination.
                if (state.recenterTarget != null) {
                    FloatingActionButton(
                        onClick = { recenterRequests++ },
                        modifier = Modifier.padding(top = 12.dp),
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                        contentColor = MaterialTheme.colorScheme.primary,
                    ) {
                        Icon(
                            // Same glyph in both states; only the description
                            // follows the selected context.
                            painter = painterResource(R.drawable.ic_my_location),
                            contentDescription = if (state.selectedTripUuid != null) {
                                "Zum Ende der Reise"
                            } else {
                                "Zum Camper"
                            },
                        )
                    }
                }
            }
        }
    }
}

/** Compact card surfacing a tapped marker's details over the map. */
@Composable
private fun MarkerCard(
    info: MarkerInfo,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 0.96 alpha lets the map show faintly through the card, unlike the opaque outline border.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighted so the title and detail take all the width left over and the close button
            // stays pinned at the end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = info.title,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = MonoFamily,
                    ),
                )
                Text(
                    text = info.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onClose) { Text("Schließen") }
        }
    }
}

/**
 * The at-a-glance answer to "where is the camper", as a surface card,
 * together with the live-follow toggle.
 */
@Composable
private fun StatusCard(
    state: OverviewUiState,
    onToggleFollowing: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One flag drives three visual changes: an opaque background, a red-tinted border and an
    // error-coloured subline.
    val offline = state.status == CamperStatus.OFFLINE
    val background = if (offline) {
        MaterialTheme.colorScheme.background
    } else {
        // Slightly translucent, so the map stays faintly visible under the card while the camper
        // is reachable.
        MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)
    }
    val borderColor = if (offline) {
        VelteraColors.error.copy(alpha = 0.4f)
    } else {
        MaterialTheme.colorScheme.outline
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = background,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot's colour and pulse depend only on status, independent of the following flag.
            StatusDot(state.status)
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = when (state.status) {
                        // The when covers every CamperStatus value, so adding a status makes this
                        // expression fail to compile until it is handled.
                        CamperStatus.LOADING -> "Lädt …"
                        CamperStatus.PARKED -> "Der Camper steht"
                        CamperStatus.MOVING -> "Der Camper fährt"
                        CamperStatus.OFFLINE -> "Offline"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = statusLine(state),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (offline) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            // The chip shows while the camper moves, and also while following is still on after it
            // stops, so live mode can be switched off again.
            if (state.status == CamperStatus.MOVING || state.following) {
                Spacer(Modifier.size(8.dp))
                FilterChip(
                    selected = state.following,
                    onClick = onToggleFollowing,
                    label = { Text(if (state.following) "Live an" else "Live folgen") },
                )
            }
        }
    }
}

/**
 * Builds the second line of the status card. PARKED reads the first entry of state.tracks as the
 * last drive and shows when it ended; an empty track list gives "Noch keine Fahrten". MOVING
 * wording depends on whether the map follows.
 */
private fun statusLine(state: OverviewUiState): String = when (state.status) {
    CamperStatus.LOADING -> "Hole die Daten vom Service"
    CamperStatus.PARKED -> state.tracks.firstOrNull()
        ?.let { "Letzte Fahrt endete ${formatRelative(it.endDate)}" }
        ?: "Noch keine Fahrten"
    CamperStatus.MOVING -> if (state.following) "Die Karte folgt dem Camper" else "Gerade unterwegs"
    CamperStatus.OFFLINE -> {
        // With no dataAsOf timestamp, the line reads "Warte auf Verbindung · Stand: noch keine
        // Daten".
        val since = state.dataAsOf?.let { formatRelative(it) } ?: "noch keine Daten"
        "Warte auf Verbindung · Stand: $since"
    }
}

/**
 * The live position: a dot in the status colour that pulses while the
 * camper is moving.
 */
@Composable
private fun StatusDot(status: CamperStatus) {
    // LOADING and PARKED share the subtle colour; only MOVING and OFFLINE get a signal colour.
    val color = when (status) {
        CamperStatus.MOVING -> VelteraColors.online
        CamperStatus.OFFLINE -> VelteraColors.error
        else -> VelteraColors.textSubtle
    }
    Box(
        modifier = Modifier.size(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The infinite transition is composed only in this branch, so leaving MOVING drops the
        // animation instead of leaving it running hidden.
        if (status == CamperStatus.MOVING) {
            val transition = rememberInfiniteTransition(label = "pulse")
            // ring rises linearly from 0 to 1 over 2000 ms, then jumps back to 0 and starts again
            // instead of reversing.
            val ring by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(2000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "ring",
            )
            // The halo grows from 1x to 2x the 14dp dot while fading from alpha 0.5 to 0. At ring
            // = 0.5 it is drawn at 21dp with alpha 0.25.
            Box(
                Modifier
                    .size(14.dp)
                    .scale(ring + 1f)
                    .background(color.copy(alpha = (1f - ring) * 0.5f), CircleShape),
            )
        }
        // Composed after the halo, so the solid dot is drawn on top of it.
        Box(Modifier.size(14.dp).background(color, CircleShape))
    }
}

/** The draggable data surface: summary, chart, trips, tracks, positions. */
@Composable
private fun SheetContent(
    state: OverviewUiState,
    viewModel: OverviewViewModel,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the expanded or collapsed position list across recreation.
    var showAll by rememberSaveable { mutableStateOf(false) }
    // Recomputed only when state changes by equality, not on every recomposition of the sheet.
    val summary = remember(state) { summarize(state) }
    // Uses the selected UUID set to colour the track cards below; UUIDs with no matching track are
    // ignored.
    val selectedTracks = state.tracks.filter { it.uuid in state.selectedTrackUuids }

    LazyColumn(modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { SummarySection(summary) }

        // The chart needs at least one recording with two or more fixes to draw a line, and it is
        // left out while following live.
        if (!state.following && state.recordings.any { it.fixes.size > 1 }) {
            item { SectionLabel("// profil") }
            item {
                Box(
                    Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.shapes.large)
                        .padding(vertical = 12.dp),
                ) {
                    SpeedElevationChart(state.recordings, Modifier.fillMaxWidth())
                }
            }
        }

        if (state.trips.isNotEmpty()) {
            item { SectionLabel("// reisen") }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips are keyed by trip UUID, so selection and scroll state stay with the
                    // right trip when the list changes. Trip UUIDs must be unique.
                    items(state.trips, key = { it.uuid }) { trip ->
                        FilterChip(
                            selected = trip.uuid == state.selectedTripUuid,
                            onClick = { viewModel.selectTrip(trip) },
                            label = { Text(trip.title) },
                        )
                    }
                }
            }
        }

        if (state.tracks.isNotEmpty()) {
            // Stays null when no trip is selected, or when the selected UUID is not among
            // state.trips; the full track list is then shown.
            val trip = state.trips.find { it.uuid == state.selectedTripUuid }
            // Keeps only tracks whose UUID is in the selected trip's trackUuids, in state.tracks
            // order.
            val tracks = if (trip != null) {
                state.tracks.filter { trip.trackUuids.contains(it.uuid) }
            } else {
                state.tracks
            }
            item {
                // Without a trip, the header adds a tap hint. With a trip, its action button
                // offers all tracks and calls selectTrip with the already selected trip.
                if (trip == null) {
                    SectionLabel("// fahrten", "antippen zum Anzeigen")
                } else {
                    SectionLabel(
                        "// fahrten der reise",
                        action = "alle Fahrten" to { viewModel.selectTrip(trip) },
                    )
                }
            }
            // The lazy list rejects duplicate keys, so track UUIDs must be unique here.
            items(tracks, key = { it.uuid }) { track ->
                TrackCard(
                    track = track,
                    color = if (track in selectedTracks) MaterialTheme.colorScheme.primary else null,
                    onToggle = { viewModel.toggleTrack(track.uuid) },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }

        // Merges the fixes of every recording and sorts them newest first by time. This runs on
        // every composition of the sheet, not only when the list is expanded.
        val allFixes = state.recordings.flatMap { it.fixes }.sortedByDescending { it.recordedAt }
        if (allFixes.isNotEmpty()) {
            item { SectionLabel("// positionen") }
            item {
                TextButton(
                    onClick = { showAll = !showAll },
                    modifier = Modifier.padding(horizontal = 4.dp),
                ) {
                    // The label counts all fixes, even though at most MAX_POSITION_ROWS of them
                    // are shown.
                    Text(if (showAll) "Ausblenden" else "${allFixes.size} Positionen anzeigen")
                }
            }
            if (showAll) {
                // Because of the newest-first sort, only the most recent fixes are shown when
                // there are more than the cap.
                items(allFixes.take(MAX_POSITION_ROWS)) {
                    // Each row is the fix's toString() output, shown as-is.
                    PositionValue(it.toString(), Modifier.padding(horizontal = 20.dp))
                }
            }
        }
    }
}

@Composable
private fun PositionValue(text: String?, modifier: Modifier) {
    // A null text is rendered as an empty string rather than skipped.
    Text(
        text.orEmpty(),
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun SummarySection(summary: Summary) {
    // Laid out top to bottom: eyebrow, headline, subline, then an optional progress bar and a row
    // of figures.
    Column(
        modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp),
    ) {
        Text(
            summary.kicker,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(4.dp))
        // Headline and subline are each held to one line and truncated with an ellipsis, so the
        // collapsed sheet height stays predictable.
        Text(
            summary.title,
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            summary.subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The progress bar appears only while the summary reports loading.
        if (summary.isLoading) {
            Spacer(Modifier.height(16.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The figures row is left out when there are no figures, so no stray gap remains.
        if (summary.figures.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                summary.figures.forEach { figure ->
                    FigureView(figure)
                }
            }
        }
    }
}

@Composable
private fun FigureView(figure: Figure) {
    Column {
        // Values use the monospace family so digits line up from figure to figure.
        Text(
            figure.value,
            style = MaterialTheme.typography.titleMedium.copy(
                fontFamily = MonoFamily,
            ),
        )
        Text(
            figure.label,
            style = MaterialTheme.typography.labelSmall,
            color = VelteraColors.textSubtle,
        )
    }
}

@Composable
private fun SectionLabel(
    text: String,
    hint: String? = null,
    action: Pair<String, () -> Unit>? = null,
) {
    // The weighted label pushes the optional hint and action to the row's end.
    Row(
        modifier = Modifier.padding(start = 20.dp, top = 28.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        if (hint != null) {
            Text(
                hint,
                modifier = Modifier.padding(end = 12.dp),
                style = MaterialTheme.typography.labelSmall,
                color = VelteraColors.textSubtle,
            )
        }
        if (action != null) {
            // The pair supplies the button text and its click handler.
            val (label, onClick) = action
            TextButton(onClick = onClick) {
                Text(label, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun TrackCard(
    track: Track,
    color: Color?,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the click target, and each tap calls onToggle. A selected track gets a
    // thicker 1.5dp border in its colour; otherwise the border is 1dp outlineVariant.
    Card(
        onClick = onToggle,
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        border = BorderStroke(
            if (color != null) 1.5.dp else 1.dp,
            color ?: MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Filled dot when the track is shown, outlined ring otherwise.
            Box(
                if (color != null) {
                    // Filled dot in the given colour when the track is selected.
                    Modifier.size(12.dp).background(color, CircleShape)
                } else {
                    // Outlined ring when the track is not selected.
                    Modifier.size(12.dp).border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape)
                },
            )
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f)) {
                // The date goes in the title slot and the track title sits below it, truncated to
                // one line.
                Text(formatDay(track.startDate), style = MaterialTheme.typography.titleMedium)
                Text(
                    track.title,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // Produces a line such as "start–end · distance · 412 Pos.", with start and end
                // formatted by formatTime and the distance by formatDistance.
                Text(
                    "${formatTime(track.startDate)}–${formatTime(track.endDate)}" +
                        " · ${formatDistance(track.distanceMeters)}" +
                        " · ${track.positionCount} Pos.",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
