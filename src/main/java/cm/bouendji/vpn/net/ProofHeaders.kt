/*
 * Carries the timestamp, nonce and signature that DeviceAuth.proof builds for one request, and
 * turns them into header entries.
 */
package cm.bouendji.vpn.net

/** Jeu complet d'en-tetes de preuve pour une requete. */
data class ProofHeaders(
    val timestamp: String,
    val nonce: String,
    val signature: String,
) {
    /**
     * The map always holds exactly three entries, one for each proof header.
     */
    fun asHeaders(): Map<String, String> = mapOf(
        HEADER_TIMESTAMP to timestamp,
        HEADER_NONCE to nonce,
        HEADER_SIGNATURE to signature,
    )

    companion object {
        const val HEADER_TIMESTAMP = "X-Device-Timestamp"
        const val HEADER_NONCE = "X-Device-Nonce"
        const val HEADER_SIGNATURE = "X-Device-Signature"
    }
}
