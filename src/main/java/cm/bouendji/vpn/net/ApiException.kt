package cm.bouendji.vpn.net

/**
 * Echec d'un appel API.
 *
 * Deux formes d'echec, une seule exception : la transport ([status] = 0,
 * [ApiCodes.NETWORK]) et la metier ([status] = statut HTTP de la reponse recue).
 */
class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val details: Map<String, String> = emptyMap(),
    val retryAfterSeconds: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {

    // Predicats sur le code, pour ne pas comparer des chaines dans l'UI.
    val isDeviceRevoked: Boolean get() = code == ApiCodes.DEVICE_REVOKED

    /**
     * Each predicate tests only the code, never the HTTP status.
     */
    val needsSubscription: Boolean get() = code == ApiCodes.SUBSCRIPTION_REQUIRED

    /** Il faut (re)enroler l'installation. */
    val needsEnrolment: Boolean get() = code == ApiCodes.DEVICE_PROOF_INVALID

    val deviceLimitReached: Boolean get() = code == ApiCodes.DEVICE_LIMIT_REACHED

    /**
     * Both checks are needed. A server reply carrying this code has a nonzero status, so it is not
     * counted as a network failure.
     */
    val isNetwork: Boolean get() = status == 0 && code == ApiCodes.NETWORK
}
