package it.veltera.camper.ui.onboarding

/** The e-mail being typed, whether a request runs, and the message of the last failure. */
data class OnboardingUiState(
    val email: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
)
