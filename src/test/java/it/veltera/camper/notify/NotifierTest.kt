/*
 * Checks when Notifier posts a notification, by feeding it observations and reading what
 * Robolectric's shadow notification manager collected. Each test starts with the notification
 * permission granted and an empty NotificationMemory saved in a NotificationMemoryStore on the
 * application context. The see helper passes one Observation through notifier.observe, returns the
 * titles that call posted, then cancels them, so each assertion covers one observation only. Call
 * order matters: most expectations depend on the baseline that earlier calls in the same test left
 * in the store.
 */
package it.veltera.camper.notify

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.veltera.camper.access.AccessState
import it.veltera.camper.access.AccessState.Approved
import it.veltera.camper.access.AccessState.Loading
import it.veltera.camper.access.AccessState.NotRegistered
import it.veltera.camper.update.UpdateState
import it.veltera.camper.update.UpdateState.None
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Plain Application: CamperApplication would run its own Notifier on the same DataStore.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotifierTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val store = NotificationMemoryStore(context)
    /**
     * The post callback goes through postNotification on the same context, so whatever Notifier
     * posts lands in the shadow manager that see reads.
     */
    private val notifier = Notifier(store) { postNotification(context, it) }

    @Before
    fun setUp() = runBlocking {
        // Granted for every test so posting is allowed by default; the last test denies it to
        // check that nothing is posted then.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Starts from an empty memory so no earlier baseline decides the first observation of a
        // test.
        store.save(NotificationMemory())
    }

    // Observes and returns the titles posted since the last call.
    private fun see(
        access: AccessState,
        update: UpdateState = None,
        moving: Boolean? = null,
        onScreen: Boolean = false,
    ): List<String> {
        // Blocks until observe has finished, so the shadow list already holds anything this
        // observation posted.
        runBlocking { notifier.observe(Observation(access, update, moving), onScreen) }
        val titles = shadowOf(manager).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        // Emptying the manager here keeps titles from one call out of the next call's result.
        manager.cancelAll()
        return titles
    }

    @Test
    fun approvalIsPostedOnceAfterWaiting() = runBlocking {
        // Each of these states must be remembered as waiting, so that a later Approved counts as a
        // new approval.
        val waiting = listOf(
            AccessState.AwaitingConfirmation("a@b.it"),
            AccessState.AwaitingApproval("a@b.it"),
            AccessState.Revoked,
        )
        for (state in waiting) {
            // A fresh memory per state, because after one approval a second Approved posts
            // nothing.
            store.save(NotificationMemory())
            assertEquals(listOf<String>(), see(state))
            assertEquals(listOf<String>(), see(Loading)) // keeps the waiting state
            assertEquals(listOf("Du bist freigeschaltet"), see(Approved))
            // Repeating Approved posts nothing: the approval is announced once.
            assertEquals(listOf<String>(), see(Approved))
        }
        // Not from an unregistered state.
        see(NotRegistered)
        assertEquals(listOf<String>(), see(Approved))
        // The memory outlives the store instance; saving it keeps the permission flag.
        assertFalse(store.permissionAsked())
        // Set before the save below, so the test shows that saving a memory does not clear the
        // permission flag.
        store.setPermissionAsked()
        store.save(NotificationMemory(access = "approved", moving = true))
        // A second store on the same context reads back what the first one persisted.
        val reopened = NotificationMemoryStore(context)
        assertEquals(NotificationMemory(access = "approved", moving = true), reopened.load())
        assertTrue(reopened.permissionAsked())
    }

    @Test
    fun newVersionIsPostedOnceAfterTheBaseline() {
        val v1 = UpdateState.Available("1.1", "", "")
        assertEquals(listOf<String>(), see(Loading, v1)) // nothing seen yet: seeds only
        // The same version again posts nothing, whatever the access state.
        assertEquals(listOf<String>(), see(NotRegistered, v1))
        // A newer version is posted even while access is Loading, so update notices do not wait
        // for approval.
        assertEquals(listOf("Version 1.2 ist da"), see(Loading, UpdateState.Available("1.2", "", "")))
        assertEquals(listOf<String>(), see(NotRegistered, UpdateState.Available("1.2", "", "")))
        // None leaves the remembered version in place, so the Required 2.0 on the next line still
        // counts as new.
        assertEquals(listOf<String>(), see(NotRegistered, None))
        assertEquals(listOf("Version 2.0 ist da"), see(NotRegistered, UpdateState.Required("2.0", "", "")))
    }

    @Test
    fun motionChangesArePostedWhileApproved() {
        assertEquals(listOf<String>(), see(Approved, moving = false)) // first value seeds
        assertEquals(listOf("Der Camper fährt los"), see(Approved, moving = true))
        assertEquals(listOf<String>(), see(Approved, moving = true))
        // Loading carries no motion value, and the next line shows it also keeps the last motion,
        // so the change from moving to stopped is still posted.
        assertEquals(listOf<String>(), see(Loading))
        assertEquals(listOf("Der Camper ist angekommen"), see(Approved, moving = false))
        // Leaving Approved resets the baseline, so the next value seeds again.
        see(NotRegistered, moving = false)
        assertEquals(listOf<String>(), see(Approved, moving = true))
    }

    @Test
    fun nothingOnScreenOrWithoutPermission() {
        // A waiting state first, so the following Approved is a real change that would normally
        // post.
        see(AccessState.AwaitingApproval("a@b.it"), moving = false)
        // While the app is on screen nothing is posted, yet the change still updates the memory,
        // as the next line shows.
        assertEquals(listOf<String>(), see(Approved, moving = false, onScreen = true))
        assertEquals(listOf<String>(), see(Approved, moving = false)) // not replayed later
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without the permission, even a motion change from stopped to moving posts nothing.
        assertEquals(listOf<String>(), see(Approved, moving = true))
    }
}
