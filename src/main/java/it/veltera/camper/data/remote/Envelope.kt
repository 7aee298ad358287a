package it.veltera.camper.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Envelope uniforme delle response: `status`, `code`, `data` opzionale
 * e i campi opzionali `error_code` e `message`.
 */
@Serializable
data class Envelope<T>(
    val status: String,
    val code: Int,
    val data: T? = null,
    @SerialName("error_code") val errorCode: String? = null,
    val message: String? = null,
)
