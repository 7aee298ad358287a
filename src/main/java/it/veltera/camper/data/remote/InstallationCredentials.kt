package it.veltera.camper.data.remote

/**
 * Source delle credenziali dell'installation.
 */
interface InstallationCredentials {
    /** Null se le credenziali non sono disponibili. */
    suspend fun current(): Installation?
}
