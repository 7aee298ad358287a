package it.veltera.camper.notify

import it.veltera.camper.access.AccessState
import it.veltera.camper.update.UpdateState

/** What was last seen; null is unknown. [access] is the access kind, e.g. "approved". */
data class NotificationMemory(
    val access: String? = null,
    val updateVersion: String? = null,
    val moving: Boolean? = null,
)

/** What the app sees now. [moving] is null while no live recording is known. */
data class Observation(
    val access: AccessState,
    val update: UpdateState,
    val moving: Boolean?,
)

sealed interface CamperEvent {
    data object Approved : CamperEvent

    data class UpdateAvailable(val version: String) : CamperEvent

    data object Departed : CamperEvent

    data object Arrived : CamperEvent
}
