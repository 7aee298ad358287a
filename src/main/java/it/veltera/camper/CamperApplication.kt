/*
 * Builds the app's parts once per process, starts the first refreshes and keeps a periodic
 * background check scheduled. The Application counts started activities and hands the container a
 * lambda that reads the count, so the notifier can tell whether the app is on screen. AppContainer
 * joins one Room database and one API into the repositories, the refreshers, access, the update
 * checker and a notifier that posts through postNotification. start() runs the first refresh and
 * the notification stream in its own scope, while CheckWorker calls check() about every fifteen
 * minutes and observes with onScreen false.
 */
package it.veltera.camper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import it.veltera.camper.access.AccessRepository
import it.veltera.camper.access.AccessState
import it.veltera.camper.access.DataStoreInstallationStore
import it.veltera.camper.data.TrackingRepository
import it.veltera.camper.data.local.CamperDatabase
import it.veltera.camper.data.remote.FakeAppApi
import it.veltera.camper.notify.NotificationMemoryStore
import it.veltera.camper.notify.Notifier
import it.veltera.camper.notify.Observation
import it.veltera.camper.notify.postNotification
import it.veltera.camper.sync.LiveRefresher
import it.veltera.camper.sync.Synchronizer
import it.veltera.camper.update.UpdateChecker
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CamperApplication : Application(), Configuration.Provider {
    /**
     * Set only in onCreate; CheckWorker reaches it by casting applicationContext, and reading it
     * before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /** Activities started and not yet stopped: above 0 the app is on screen. */
    @Volatile
    private var started = 0

    override fun onCreate() {
        super.onCreate()
        // Lifecycle callbacks run on the main thread, and @Volatile lets the container's
        // coroutines on Dispatchers.Default read the latest count.
        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    // With two activities overlapping, say B starts before A stops, the count goes
                    // 1, 2, then back to 1, so the app stays on screen throughout.
                    started++
                }

                override fun onActivityStopped(activity: Activity) {
                    started--
                }

                override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
                override fun onActivityResumed(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
        // The lambda reads started on each call, so the notifier sees the current count rather
        // than the value at construction.
        container = AppContainer(this) { started > 0 }
        // Called after the assignment, so a CheckWorker enqueued by start() finds container
        // already set.
        container.start()
    }

    // WorkManager starts on demand with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

/** Creates the app's parts once per process and joins them. */
class AppContainer(private val context: Context, private val inForeground: () -> Boolean) {
    val connectivity = Connectivity(context)
    /**
     * The function reference makes the API check the network at the time of each call.
     */
    private val api = FakeAppApi(hasNetwork = connectivity::isOnline)
    private val database = Room.databaseBuilder(context, CamperDatabase::class.java, "camper.db").build()
    private val dao = database.trackingDao()
    val trackingRepository = TrackingRepository(dao)
    val liveRefresher = LiveRefresher(api, dao)
    val synchronizer = Synchronizer(api, dao)
    /**
     * Runs on Dispatchers.IO because Room's clearAllTables blocks and refuses to run on the main
     * thread.
     */
    val access = AccessRepository(DataStoreInstallationStore(context), api) {
        withContext(Dispatchers.IO) { database.clearAllTables() }
    }
    /**
     * Reads the installed version code each time the lambda is invoked, as a Long.
     */
    val updates = UpdateChecker(api) {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }
    val notificationMemory = NotificationMemoryStore(context)
    private val notifier = Notifier(notificationMemory) { postNotification(context, it) }
    // Nothing here touches views, so the app's own work stays off the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Refreshes access (then syncs when approved) and updates, and starts the notifications. */
    fun start() {
        // Sync waits for refresh to update the state, so only an installation that is approved
        // after this refresh syncs.
        scope.launch {
            access.refresh()
            if (access.state.value == AccessState.Approved) synchronizer.sync()
        }
        // A separate coroutine, so the update check is not held up by access or sync.
        scope.launch { updates.refresh() }
        // Changes seen while the app is in the foreground are remembered, not posted.
        scope.launch {
            // combine emits once all three flows have a value, then on any change; a missing live
            // row maps to a null moving, and onScreen is read for each emission.
            combine(access.state, updates.state, trackingRepository.live.map { it?.moving }, ::Observation)
                .collect { notifier.observe(it, onScreen = inForeground()) }
        }
        // KEEP leaves an already scheduled request in place, so running start on every process
        // launch does not restart the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CheckWorker>(15, TimeUnit.MINUTES).build(),
        )
    }

    /**
     * The background check: refreshes access and update, syncs and refreshes live when approved,
     * and posts what changed.
     */
    suspend fun check() {
        // Only the live refresh below is wrapped; anything the other calls throw leaves check
        // before the notifier is reached.
        access.refresh()
        updates.refresh()
        if (access.state.value == AccessState.Approved) {
            synchronizer.sync()
            try {
                liveRefresher.refresh()
            } catch (e: IOException) {
                // Offline: the last live state stands.
            }
        }
        // first() queries the stored row once, after the live refresh has written, so this run's
        // fetch is included.
        val moving = trackingRepository.live.first()?.moving
        // onScreen is always false here, whatever the activity count is.
        notifier.observe(Observation(access.state.value, updates.state.value, moving), onScreen = false)
    }
}

/** The periodic background check. */
class CheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        (applicationContext as CamperApplication).container.check()
        // Reached only when check returns normally.
        return Result.success()
    }
}

/** The device's network state. */
class Connectivity(context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = manager.activeNetworkInfo?.isConnected == true
}
