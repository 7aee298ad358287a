/*
 * Picks one screen from the access and update states held in the application's container, and
 * crossfades between screens whenever that choice changes. Both states are collected as Compose
 * state, so any new emission recomposes the screen choice. View models are created lazily through
 * the container's dependencies, only once their screen is first composed.
 */
package it.veltera.camper

import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import it.veltera.camper.access.AccessState
import it.veltera.camper.ui.onboarding.OnboardingScreen
import it.veltera.camper.ui.onboarding.OnboardingViewModel
import it.veltera.camper.ui.overview.OverviewScreen
import it.veltera.camper.ui.overview.OverviewViewModel
import it.veltera.camper.ui.theme.VelteraITCamperTheme
import it.veltera.camper.ui.update.UpdateRequiredScreen
import it.veltera.camper.update.UpdateState

/** Which screen the activity shows for the current state. */
private enum class Screen { STARTING, UPDATE_REQUIRED, OVERVIEW, ONBOARDING }

/**
 * Single-activity app: an empty start screen while access is loading, the
 * update-required screen when an update is required, the live overview when
 * approved, and the onboarding screen otherwise.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars are transparent, so content draws behind them; the update and onboarding
        // screens add safe-drawing padding below, while the overview is given no such padding
        // here.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // The cast throws ClassCastException if the running application object is not a
        // CamperApplication.
        val container = (application as CamperApplication).container
        setContent {
            VelteraITCamperTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Collection pauses while the lifecycle is below STARTED, so the shown values
                    // may lag while the activity is in the background.
                    val state by container.access.state.collectAsStateWithLifecycle()
                    val update by container.updates.state.collectAsStateWithLifecycle()
                    // This sits outside the Crossfade, so the notification prompt runs whichever
                    // screen is showing.
                    AskForNotifications(state, container.notificationMemory)

                    // Branch order sets priority: Loading with a required update still gives
                    // STARTING, and Approved with a required update gives UPDATE_REQUIRED rather
                    // than OVERVIEW.
                    val current = when {
                        state == AccessState.Loading -> Screen.STARTING
                        update is UpdateState.Required -> Screen.UPDATE_REQUIRED
                        state == AccessState.Approved -> Screen.OVERVIEW
                        else -> Screen.ONBOARDING
                    }
                    Crossfade(targetState = current, label = "screen") { screen ->
                        when (screen) {
                            // Nothing is drawn, so only the surface background shows while access
                            // loads.
                            Screen.STARTING -> Unit
                            // During a fade the outgoing screen is composed with the latest update
                            // value, so the safe cast renders nothing if the update is no longer
                            // required.
                            Screen.UPDATE_REQUIRED -> (update as? UpdateState.Required)?.let {
                                UpdateRequiredScreen(it, modifier = Modifier.fillMaxSize().safeDrawingPadding())
                            }
                            Screen.OVERVIEW -> {
                                // The initializer runs only when no OverviewViewModel exists yet
                                // in the activity's store, so the same instance is reused across
                                // recompositions and configuration changes.
                                val vm: OverviewViewModel = viewModel {
                                    OverviewViewModel(
                                        tracking = container.trackingRepository,
                                        refreshNow = container.liveRefresher,
                                        connectivity = container.connectivity,
                                    )
                                }
                                OverviewScreen(
                                    viewModel = vm,
                                    update = update,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                            Screen.ONBOARDING -> {
                                val vm: OnboardingViewModel = viewModel {
                                    OnboardingViewModel(
                                        access = container.access,
                                        synchronizer = container.synchronizer,
                                    )
                                }
                                OnboardingScreen(
                                    access = state,
                                    viewModel = vm,
                                    update = update,
                                    modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
