/*
 * Keeps the onboarding screen state in one MutableStateFlow, which is exposed read-only and
 * changed only through copy-based updates. Registering and resending go through send, which sets a
 * loading flag, awaits the repository outcome and maps it to an error text or none. A check
 * refreshes the access state and starts a sync once it reads Approved.
 */
package it.veltera.camper.ui.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.veltera.camper.access.AccessRepository
import it.veltera.camper.access.AccessState
import it.veltera.camper.access.RegistrationOutcome
import it.veltera.camper.sync.Synchronizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Führt Anwärter durch den Zugangs-Ablauf.
 */
class OnboardingViewModel(
    private val access: AccessRepository,
    private val synchronizer: Synchronizer,
) : ViewModel() {
    private val ui = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = ui.asStateFlow()

    /**
     * Clearing the error here makes a stale message disappear as soon as the address is edited.
     */
    fun changeEmail(email: String) = ui.update { it.copy(email = email, error = null) }

    fun register() = send { access.register(ui.value.email) }

    fun resendMail() = send { access.resendMail() }

    /** Fragt den Zugangsstand neu ab; nach einer Freigabe wird direkt synchronisiert. */
    fun check() {
        viewModelScope.launch {
            ui.update { it.copy(isLoading = true, error = null) }
            access.refresh()
            // The loading flag is reset before the Approved check, so it is already false when the
            // sync starts.
            ui.update { it.copy(isLoading = false) }
            if (access.state.value == AccessState.Approved) synchronizer.sync()
        }
    }

    private fun send(action: suspend () -> RegistrationOutcome) {
        // Each call launches its own coroutine and nothing stops overlapping calls, so whichever
        // finishes last sets the final isLoading and error values.
        viewModelScope.launch {
            ui.update { it.copy(isLoading = true, error = null) }
            val outcome = action()
            ui.update {
                it.copy(
                    isLoading = false,
                    error = when (outcome) {
                        RegistrationOutcome.SENT -> null
                        RegistrationOutcome.NO_CONNECTION ->
                            "Für die Anmeldung braucht die App eine Internetverbindung. " +
                                "Bitte versuche es gleich noch einmal."
                        RegistrationOutcome.INVALID_ADDRESS -> "Diese E-Mail-Adresse ist ungültig."
                    },
                )
            }
        }
    }
}
