package it.veltera.camper.access

import it.veltera.camper.data.remote.Installation

/** This installation's access, as the app shows it. */
sealed interface AccessState {
    data object Loading : AccessState

    data object NotRegistered : AccessState

    data class AwaitingConfirmation(val email: String) : AccessState

    data class AwaitingApproval(val email: String) : AccessState

    data object Approved : AccessState

    data object Revoked : AccessState
}

enum class RegistrationOutcome { SENT, NO_CONNECTION, INVALID_ADDRESS }

/** What this installation keeps across restarts. */
interface InstallationStore {
    suspend fun email(): String?

    suspend fun setEmail(email: String?)

    suspend fun lastState(): AccessState?

    suspend fun setLastState(state: AccessState)

    /** Created on first use, then kept. */
    suspend fun installation(): Installation
}
