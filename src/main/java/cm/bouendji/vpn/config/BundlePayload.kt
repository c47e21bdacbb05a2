/*
 * Serializable bundle carrying a revision, issue and expiry timestamps, and the list of configs.
 */
package cm.bouendji.vpn.config

import kotlinx.serialization.Serializable

@Serializable
data class BundlePayload(
    val revision: Long,
    val issuedAt: String,
    val expiresAt: String,
    val configs: List<BundleConfig> = emptyList(),
) {
    /**
     * An invalid expiresAt yields 0, which SingBoxConfig.build treats as no bundle-level expiry.
     */
    fun expiresAtMs(): Long = parseInstant(expiresAt) ?: 0L
}
