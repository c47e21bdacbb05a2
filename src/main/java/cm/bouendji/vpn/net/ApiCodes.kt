package cm.bouendji.vpn.net

/**
 * Codes d'erreur renvoyes par l'API. Les branches UI les testent via les
 * predicats de [ApiException].
 */
object ApiCodes {
    /**
     * These must equal the server's strings exactly, because the ApiException predicates compare
     * them with ==.
     */
    const val UNAUTHENTICATED = "UNAUTHENTICATED"
    const val FORBIDDEN = "FORBIDDEN"
    const val SUBSCRIPTION_REQUIRED = "SUBSCRIPTION_REQUIRED"
    const val DEVICE_REVOKED = "DEVICE_REVOKED"
    const val NOT_FOUND = "NOT_FOUND"
    const val CONFLICT = "CONFLICT"
    const val VALIDATION_FAILED = "VALIDATION_FAILED"
    const val INTERNAL = "INTERNAL"

    /**
     * DEVICE_PROOF_INVALID drives needsEnrolment.
     */
    const val DEVICE_PROOF_INVALID = "DEVICE_PROOF_INVALID"
    const val DEVICE_LIMIT_REACHED = "DEVICE_LIMIT_REACHED"

    /** Serveur injoignable — code synthetique client. */
    const val NETWORK = "NETWORK_UNAVAILABLE"
}
