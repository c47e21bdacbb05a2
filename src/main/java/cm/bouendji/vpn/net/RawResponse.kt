package cm.bouendji.vpn.net

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Headers

/**
 * Enveloppe brute de réponse HTTP (statut, corps texte et en-têtes).
 */
internal class RawResponse(val status: Int, val body: String, val headers: Headers) {

    /** Code d'erreur métier renvoyé par le backend, si présent. */
    fun errorCode(): String? = runCatching {
        // Any parse failure, a non-object body or a missing code gives null instead of throwing.
        ApiClient.JSON.parseToJsonElement(body).jsonObject["error"]
            ?.jsonObject?.get("code")?.jsonPrimitive?.content
    }.getOrNull()

    /** Convertit la réponse d'erreur en [ApiException] normalisée. */
    fun toException(): ApiException {
        val envelope = runCatching {
            ApiClient.JSON.decodeFromString(ApiClient.ErrorEnvelope.serializer(), body)
        }.getOrNull()
        return if (envelope != null) {
            ApiException(status, envelope.error.code, envelope.error.message,
                envelope.error.details, envelope.error.retryAfter)
        } else {
            // A body that isn't the error envelope falls back on status: 500 and above becomes
            // INTERNAL, anything lower VALIDATION_FAILED.
            ApiException(status, if (status >= 500) ApiCodes.INTERNAL else ApiCodes.VALIDATION_FAILED,
                "Réponse inattendue du serveur (HTTP $status).")
        }
    }
}
