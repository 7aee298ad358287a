/*
 * Works out which camper events to announce by comparing a fresh Observation with the memory kept
 * from the previous call, and returns those events together with the memory to keep next. decide
 * reads the remembered access kind, update version and motion flag, adds an event for each
 * qualifying change, and then builds the next memory. accessKind turns access states into the
 * strings held in that memory. The caller must keep the returned memory, because the next call
 * compares against it.
 */
package it.veltera.camper.notify

import it.veltera.camper.access.AccessState
import it.veltera.camper.update.UpdateState

// Access kinds from which reaching the approved state is reported as an approval.
private val WAITING = setOf("awaiting_confirmation", "awaiting_approval", "revoked")

fun decide(
    memory: NotificationMemory,
    now: Observation,
): Pair<List<CamperEvent>, NotificationMemory> {
    // Loading maps to null, so the last known kind is kept rather than erased.
    val access = accessKind(now.access) ?: memory.access
    val version = when (val u = now.update) {
        is UpdateState.Available -> u.versionName
        is UpdateState.Required -> u.versionName
        UpdateState.None -> null
    }
    val approved = now.access == AccessState.Approved
    val events = buildList {
        if (approved && memory.access in WAITING) add(CamperEvent.Approved)
        // While no access kind has been remembered yet, a newly seen version is stored silently
        // instead of being announced.
        if (version != null && memory.updateVersion != version && memory.access != null) {
            add(CamperEvent.UpdateAvailable(version))
        }
        // A motion change counts only while approved and with both flags known; for example,
        // remembered false and now true gives Departed.
        if (approved && now.moving != null && memory.moving != null &&
            memory.moving != now.moving
        ) {
            add(if (now.moving) CamperEvent.Departed else CamperEvent.Arrived)
        }
    }
    val next = NotificationMemory(
        access = access,
        updateVersion = version ?: memory.updateVersion,
        moving = when {
            approved -> now.moving ?: memory.moving
            // Loading keeps the baseline, so a reload in between does not lose it.
            now.access == AccessState.Loading -> memory.moving
            else -> null // leaving the approved state resets the motion baseline
        },
    )
    return events to next
}

// Stable string form of an access state; null while still loading.
internal fun accessKind(access: AccessState): String? = when (access) {
    AccessState.Loading -> null
    AccessState.NotRegistered -> "not_registered"
    is AccessState.AwaitingConfirmation -> "awaiting_confirmation"
    is AccessState.AwaitingApproval -> "awaiting_approval"
    AccessState.Approved -> "approved"
    AccessState.Revoked -> "revoked"
}
