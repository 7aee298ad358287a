/*
 * Launches MainActivity on Robolectric through the app's real start and checks the update prompts
 * produced by the fake service's release. The first test sees an optional update banner over
 * onboarding, opens its download link and dismisses it. The second lowers the installed version by
 * a major and expects the blocking update screen.
 */
package it.veltera.camper

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start through the manifest's CamperApplication, on a fresh install. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h820dp")
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s until some node carries the text, and times out with an exception
     * otherwise.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun freshInstallShowsOnboardingAndTheUpdateBanner() {
        waitForText("Wo ist der Camper?")
        rule.onNode(hasText("Anmelden") and hasClickAction()).assertIsNotEnabled()

        // FakeAppApi's release 10101 is newer than the manifest's 10000 in the same major.
        waitForText("Version 1.1.0-fake ist da")
        rule.onNodeWithText("Laden").performClick()
        // Robolectric records started activities instead of launching them; this pops the one the
        // download button started.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.org/camper.apk"), opened.data)
        rule.onNodeWithText("Später").performClick()
        rule.onNodeWithText("Version 1.1.0-fake ist da").assertDoesNotExist()
    }

    @Test
    fun aWholeMajorBehindShowsOnlyTheUpdateRequiredScreen() {
        waitForText("Wo ist der Camper?")
        val packageName = rule.activity.packageName
        // 9 000 lies in major 0, below the release's major 1, so UpdateChecker returns Required.
        shadowOf(rule.activity.packageManager).getInternalMutablePackageInfo(packageName).longVersionCode = 9_000
        // Re-runs the check directly so that it sees the lowered version.
        runBlocking { (rule.activity.application as CamperApplication).container.updates.refresh() }

        waitForText("Bitte aktualisieren")
        rule.onNodeWithText("Version 1.1.0-fake laden").performClick()
        assertEquals(Uri.parse("https://example.org/camper.apk"), shadowOf(rule.activity).nextStartedActivity.data)
        rule.waitForIdle()
        rule.onNodeWithText("Wo ist der Camper?").assertDoesNotExist()
    }
}
