package it.veltera.camper.data.remote

/** The service's routes. Every route throws an IOException when the service cannot be reached. */
interface AppApi {
    suspend fun register(email: String, installation: Installation)

    suspend fun checkAccess(): AccessCheck

    /** NotModified when [etag] is still current. */
    suspend fun trips(etag: String?): Fetched<List<TripDto>>

    suspend fun tracks(etag: String?): Fetched<List<TrackDto>>

    suspend fun positions(trackUuids: List<String>): List<TrackPositionsDto>

    suspend fun latestRelease(): ReleaseDto

    suspend fun live(): LiveDto
}

/** What the service says about this installation. */
enum class AccessCheck {
    GRANTED,
    INSTALLATION_UNCONFIRMED,
    USER_PENDING_APPROVAL,
    USER_REVOKED,
    UNKNOWN_INSTALLATION,
}

/** The answer to a conditional request. */
sealed interface Fetched<out T> {
    data object NotModified : Fetched<Nothing>

    data class Changed<T>(val value: T, val etag: String?) : Fetched<T>
}

/** The service answered with an HTTP error [status]. */
class ApiException(val status: Int) : java.io.IOException("HTTP $status")

/** This installation's identity, created once on the device. */
data class Installation(val id: String)
