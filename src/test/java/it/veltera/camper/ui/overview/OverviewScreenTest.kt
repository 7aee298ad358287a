/*
 * Runs OverviewScreen in Compose under Robolectric, with native graphics on a 400 by 820 dp
 * screen, over what one Synchronizer run stores from FakeAppApi with its clock fixed at now. The
 * register rule runs first, because the compose rule launches ComponentActivity and the activity
 * must already be known to the package manager. setUp then builds the in-memory database, syncs,
 * wires the view model with a LiveRefresher and Connectivity, and sets the content. The await and
 * tap helpers wait up to five seconds for text, since loading happens asynchronously. One test
 * walks the sheet through taps; the other draws the window, taps a stop-over marker on the
 * osmdroid map and checks the recenter button.
 */
package it.veltera.camper.ui.overview

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import it.veltera.camper.Connectivity
import it.veltera.camper.data.TrackingRepository
import it.veltera.camper.data.local.CamperDatabase
import it.veltera.camper.data.remote.FakeAppApi
import it.veltera.camper.sync.LiveRefresher
import it.veltera.camper.sync.Synchronizer
import it.veltera.camper.ui.theme.VelteraITCamperTheme
import it.veltera.camper.update.UpdateState
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The overview screen on FakeAppApi's data, the camper moving. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
class OverviewScreenTest {
    // No manifest the build merges declares the test activity: registered before the launch.
    @get:Rule(order = 0)
    val register = object : ExternalResource() {
        // Rule order 0 makes this run before the order-1 compose rule starts the activity.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * 100 s into the fake's 300 s live window, where the camper counts as moving.
     */
    private val now = Instant.parse("2026-10-25T10:01:40Z")
    private lateinit var db: CamperDatabase

    @Before
    fun setUp() {
        val context = rule.activity
        db = Room.inMemoryDatabaseBuilder(context, CamperDatabase::class.java).build()
        val connectivity = Connectivity(context)
        val api = FakeAppApi(clock = { now }, hasNetwork = connectivity::isOnline)
        // Data is stored before the view model exists, so the screen starts from a filled
        // database.
        runBlocking { Synchronizer(api, db.trackingDao()).sync() }
        val vm = OverviewViewModel(TrackingRepository(db.trackingDao()), LiveRefresher(api, db.trackingDao()), connectivity)
        rule.setContent { VelteraITCamperTheme { OverviewScreen(vm, UpdateState.None) } }
    }

    @After
    fun tearDown() = db.close()

    /**
     * waitUntil throws after 5000 ms; with substring set, a node matches when its text contains
     * the given text.
     */
    private fun await(text: String, substring: Boolean = false) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits first, because onNodeWithText fails at once when no node matches yet.
     */
    private fun tap(text: String) {
        await(text)
        rule.onNodeWithText(text).performClick()
    }

    /** Taps the sheet's handle: it expands, or collapses again. */
    private fun toggleSheet() = rule.onNodeWithContentDescription("Drag handle").performClick()

    @Test
    fun sheetFollowsTaps() {
        await("Der Camper fährt")
        tap("Live folgen")
        await("Live-Position")
        tap("Live an")
        toggleSheet()
        // The trip sums both tracks: 9420 m plus 6310 m is 15730 m, shown as 15,7 km.
        tap("Herbst am Walchensee")
        await("// reise")
        await("15,7 km")
        tap("alle Fahrten")
        await("// auswahl")
        // The newest track goes, the older one stays.
        tap("Von Walchensee nach Einsiedl")
        await("// fahrt")
        // The sheet is the node that can scroll to a child and has a vertical range; the button
        // below lies outside the visible area until scrolled to.
        val sheet = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange))
        sheet.performScrollToNode(hasText("8 Positionen anzeigen"))
        // 8 positions are Kesselberg's, the track that stayed selected.
        tap("8 Positionen anzeigen")
        await("Ausblenden")
        // Newest first: the track's last fix, down to its first.
        await("recordedAt=2026-10-23T09:18:00Z", substring = true)
        // The oldest fix sits at the end of the list, so reaching it shows the whole list is
        // present.
        sheet.performScrollToNode(hasText("recordedAt=2026-10-23T08:00:00Z", substring = true))
    }

    @Test
    fun tappedStopOverShowsItsCard() {
        // Expanding shows the trip row; the second toggle collapses the sheet again so the map is
        // uncovered for the tap.
        toggleSheet()
        tap("Herbst am Walchensee")
        await("// reise")
        toggleSheet()
        rule.waitForIdle()
        // Robolectric draws no frames: drawing the window once gives the markers their hit areas.
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A PNG of the drawn window is written under target; no assertion reads it.
        File("target/overview.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val map = checkNotNull(root.mapView())
        // single throws unless exactly one marker is titled Pause.
        val pause = map.overlays.filterIsInstance<Marker>().single { it.title == "Pause" }
        // A tap on the pin, which stands above its point; confirmed after the double-tap timeout.
        val p = map.projection.toPixels(pause.position, null)
        // Half the icon height above the projected point, so the touch hits the pin's body.
        val (x, y) = p.x.toFloat() to p.y - pause.icon.intrinsicHeight / 2f
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Advancing the main looper by 500 ms lets the tap be confirmed as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The stop-over's 2700 s appear as 45 min on its card.
        await("45 min", substring = true)
        tap("Schließen")
        // The card's text disappears after closing.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("45 min", substring = true).fetchSemanticsNodes().isEmpty() }

        // The recenter button moves the map to the first shown recording's end, at the lake.
        assertTrue(abs(map.mapCenter.longitude - 11.3798) > 0.01)
        rule.onNodeWithContentDescription("Zum Ende der Reise").performClick()
        rule.waitForIdle()
        // Two seconds of looper time let the map's move finish before the center is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(11.3798, map.mapCenter.longitude, 0.001)
    }

    /**
     * Depth-first search that returns the first MapView in the view tree.
     */
    private fun View.mapView(): MapView? = this as? MapView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }
}
