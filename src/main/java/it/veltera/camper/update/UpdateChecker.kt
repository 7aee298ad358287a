/*
 * Fetches the latest release and publishes, as a StateFlow, whether this install needs an update,
 * may take one, or has none. The major version is the versionCode integer-divided by 10 000.
 */
package it.veltera.camper.update

import android.util.Log
import it.veltera.camper.data.remote.AppApi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Compares the service's latest release with this app's [installedVersionCode]. A release a whole
 * major version ahead (versionCode / 10 000) is required; a network failure keeps the state.
 */
class UpdateChecker(
    private val api: AppApi,
    private val installedVersionCode: () -> Long,
) {
    /**
     * Stays None until the first successful refresh.
     */
    private val current = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = current.asStateFlow()

    suspend fun refresh() {
        val release = try {
            api.latestRelease()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            Log.w(TAG, "Update check failed", e)
            return
        }
        // Read on every refresh, so a changed installed version counts on the next call.
        val installed = installedVersionCode()
        current.value = when {
            // For example, release 20003 against installed 10500 gives 2 > 1, so Required; release
            // 10101 against 10000 shares major 1 and falls through to Available.
            release.versionCode / MAJOR > installed / MAJOR ->
                UpdateState.Required(release.versionName, release.releaseNotes, release.downloadUrl)
            release.versionCode > installed ->
                UpdateState.Available(release.versionName, release.releaseNotes, release.downloadUrl)
            else -> UpdateState.None
        }
    }
}

private const val MAJOR = 10_000

private const val TAG = "Update"
