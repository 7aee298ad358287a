package it.veltera.camper

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import it.veltera.camper.notify.NotificationMemory
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The manifest's CamperApplication with no activity started, so the app is in the background.
@RunWith(RobolectricTestRunner::class)
class BackgroundCheckTest {
    private val app = ApplicationProvider.getApplicationContext<CamperApplication>()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val memory = app.container.notificationMemory

    private fun runCheck() = runBlocking {
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<CheckWorker>(app).build().doWork())
        shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
            .also { manager.cancelAll() }
    }

    @Test
    fun backgroundCheckPostsANewReleaseOnce() = runBlocking {
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("check").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        // On a fresh install the first release seen only seeds; wait for the app's own observer,
        // then stand in for an earlier run that knew the access but no release.
        withTimeout(10_000) { while (memory.load().let { it.access == null || it.updateVersion == null }) delay(50) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        memory.save(NotificationMemory(access = "not_registered"))
        assertEquals(listOf("Version 1.1.0-fake ist da"), runCheck())
        assertEquals(listOf<String>(), runCheck())
    }
}
