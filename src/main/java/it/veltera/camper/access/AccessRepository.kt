package it.veltera.camper.access

import it.veltera.camper.data.remote.AccessCheck
import it.veltera.camper.data.remote.ApiException
import it.veltera.camper.data.remote.AppApi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for this installation's access state.
 *
 * The last known state is persisted and shown immediately, then refreshed from the
 * backend. Transport failures never change the displayed state.
 */
class AccessRepository(
    private val store: InstallationStore,
    private val api: AppApi,
    private val deleteSyncedData: suspend () -> Unit,
) {
    /**
     * Starts as Loading until the first refresh replaces it.
     */
    private val current = MutableStateFlow<AccessState>(AccessState.Loading)
    val state: StateFlow<AccessState> = current.asStateFlow()

    /** Re-read the backend. */
    suspend fun refresh() {
        val email = store.email()
        val lastKnown = store.lastState()

        // No registration on this device: show the last known state, or unregistered.
        if (email == null) {
            current.value = lastKnown ?: AccessState.NotRegistered
            return
        }

        // Keep whatever was last known on screen while we ask.
        if (current.value == AccessState.Loading) {
            current.value = lastKnown ?: AccessState.AwaitingConfirmation(email)
        }

        val remote = try {
            api.checkAccess()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (transport: IOException) {
            // The server could not be reached; the previously displayed state stands.
            return
        }

        // The when has no else, so a new AccessCheck value fails compilation until it is mapped.
        update(
            when (remote) {
                AccessCheck.GRANTED -> AccessState.Approved
                AccessCheck.INSTALLATION_UNCONFIRMED -> AccessState.AwaitingConfirmation(email)
                AccessCheck.USER_PENDING_APPROVAL -> AccessState.AwaitingApproval(email)
                AccessCheck.USER_REVOKED -> AccessState.Revoked
                AccessCheck.UNKNOWN_INSTALLATION -> AccessState.NotRegistered
            },
        )
    }

    /** Register this installation with [email]. */
    suspend fun register(email: String): RegistrationOutcome {
        val address = email.trim()
        try {
            api.register(address, store.installation())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (rejected: ApiException) {
            // Only 422 means the address was refused; any other status is reported as no
            // connection.
            return if (rejected.status == HTTP_UNPROCESSABLE) {
                RegistrationOutcome.INVALID_ADDRESS
            } else {
                RegistrationOutcome.NO_CONNECTION
            }
        } catch (transport: IOException) {
            return RegistrationOutcome.NO_CONNECTION
        }

        // Stored only after the server accepted it; a failed attempt keeps the previous address.
        store.setEmail(address)
        update(AccessState.AwaitingConfirmation(address))
        return RegistrationOutcome.SENT
    }

    /** Registers again with the stored address. */
    suspend fun resendMail(): RegistrationOutcome {
        // Without a stored address no request is made.
        val email = store.email() ?: return RegistrationOutcome.NO_CONNECTION
        return register(email)
    }

    private suspend fun update(state: AccessState) {
        // A revoked installation drops its synced data.
        if (state == AccessState.Revoked) deleteSyncedData()
        // Falling back to unregistered forgets the stored address.
        if (state == AccessState.NotRegistered) store.setEmail(null)
        store.setLastState(state)
        current.value = state
    }
}

private const val HTTP_UNPROCESSABLE = 422
