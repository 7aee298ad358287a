/*
 * Checks that UpdateChecker compares FakeAppApi's release with the installed version code from its
 * lambda to pick an UpdateState, and that a refresh while offline leaves the last state unchanged.
 */
package it.veltera.camper.update

import android.app.Application
import it.veltera.camper.data.remote.FakeAppApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Robolectric because failures are logged with android.util.Log.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    /**
     * These must match the notes and URL that FakeAppApi returns, because assertEquals compares
     * them as part of the whole state.
     */
    private val notes = "Eine neue Version der Attrappe"
    private val url = "https://example.org/camper.apk"

    @Test
    fun comparesTheReleaseWithTheInstalledVersion() = runBlocking {
        // FakeAppApi's release is 10101 "1.1.0-fake".
        val expected = mapOf(
            10_000L to UpdateState.Available("1.1.0-fake", notes, url),
            9_000L to UpdateState.Required("1.1.0-fake", notes, url),
            10_101L to UpdateState.None,
        )
        for ((installed, state) in expected) {
            // Each case gets a new checker, so no state carries over from the previous installed
            // version.
            val checker = UpdateChecker(FakeAppApi()) { installed }
            checker.refresh()
            assertEquals("installed $installed", state, checker.state.value)
        }
    }

    @Test
    fun networkFailureKeepsTheState() = runBlocking {
        var online = true
        var installed = 10_000L
        val checker = UpdateChecker(FakeAppApi(hasNetwork = { online })) { installed }
        checker.refresh()
        online = false
        // With 10101 installed a refresh would otherwise give None, so a state that is still
        // Available shows the offline refresh changed nothing.
        installed = 10_101L
        checker.refresh()
        assertEquals(UpdateState.Available("1.1.0-fake", notes, url), checker.state.value)
    }
}
