package it.veltera.camper

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Sign-up to revocation through the real app and FakeAppApi, whose timeline runs on the wall
 * clock: unconfirmed under 20 s, pending until 40 s, approved, and revoked at 60 s for "gone".
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h820dp")
class OnboardingJourneyTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks [text] once it is shown; a busy button shows a spinner instead of its label. */
    private fun click(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /** Lets the wall clock run until [seconds] after [since], keeping the app idle. */
    private fun waitUntil(since: Long, seconds: Int) {
        while (System.currentTimeMillis() < since + seconds * 1000L) {
            Thread.sleep(200)
            rule.waitForIdle()
        }
    }

    @Test
    fun signUpConfirmApproveAndRevoke() {
        val app = rule.activity.application as CamperApplication
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = shadowOf(manager)
        val online = manager.activeNetworkInfo
        waitForText("Wo ist der Camper?")

        // Without network the register fails with the connection message.
        network.setActiveNetworkInfo(null)
        rule.onNode(hasSetTextAction()).performTextInput("  jonas.gone@example.org ")
        click("Anmelden")
        waitForText("Für die Anmeldung braucht die App eine Internetverbindung.", substring = true)

        network.setActiveNetworkInfo(online)
        click("Anmelden")
        waitForText("Schau in dein Postfach")
        rule.onNodeWithText("jonas.gone@example.org geschickt", substring = true).assertExists()
        // Awaiting confirmation asks for the notification permission once.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // Resending registers again, which restarts FakeAppApi's timeline.
        click("Mail erneut senden")
        // Clickable again only once the resend is done, so the timeline started before this.
        click("Ich habe bestätigt")
        val registered = System.currentTimeMillis()
        waitForText("Ich habe bestätigt")
        rule.onNodeWithText("Schau in dein Postfach").assertExists()

        waitUntil(registered, 21)
        // A check without network keeps the state shown.
        network.setActiveNetworkInfo(null)
        click("Ich habe bestätigt")
        waitForText("Ich habe bestätigt")
        rule.onNodeWithText("Schau in dein Postfach").assertExists()
        network.setActiveNetworkInfo(online)
        click("Ich habe bestätigt")
        waitForText("Fast geschafft")

        waitUntil(registered, 41)
        // Left for the background, where the periodic check finds the approval, posts it and syncs.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        runBlocking { TestListenableWorkerBuilder<CheckWorker>(app).build().doWork() }
        assertEquals(1, runBlocking { app.container.trackingRepository.trips.first() }.size)
        // Back in the app, the overview shows the synced trip and its two tracks.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Herbst am Walchensee")
        rule.onNodeWithContentDescription("Drag handle").performClick()
        val sheet = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange))
        sheet.performScrollToNode(hasText("Von Kochel am See nach Walchensee"))
        sheet.performScrollToNode(hasText("Von Walchensee nach Einsiedl"))

        // At 60 s the background check finds the access revoked and deletes the synced data.
        waitUntil(registered, 61)
        runBlocking { TestListenableWorkerBuilder<CheckWorker>(app).build().doWork() }
        waitForText("Zugang beendet")
        assertTrue(runBlocking { app.container.trackingRepository.tracks.first() }.isEmpty())

        // Only the approval came while the app was away; the rest happened on screen and was not posted.
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(listOf("Du bist freigeschaltet"), shadowOf(notifications).allNotifications.map { it.extras.getString("android.title") })
    }
}
