package it.veltera.camper.update

/** Whether a newer release of the app exists, and whether this version still works. */
sealed interface UpdateState {
    data object None : UpdateState

    data class Available(val versionName: String, val notes: String, val downloadUrl: String) : UpdateState

    /** This version no longer works with the service. */
    data class Required(val versionName: String, val notes: String, val downloadUrl: String) : UpdateState
}
