package cm.bouendji.vpn.config

import kotlinx.serialization.Serializable

/**
 * Configuration de tunnel.
 *
 * `uri` est secrète : le `toString` la masque, les autres champs (libellé,
 * région, expiration) restent lisibles au debug.
 */
@Serializable
data class BundleConfig(
    val id: String,
    val label: String,
    val uri: String, // SECRET
    val expiresAt: String,
    val region: String = "",
    /** Durée maximale d'une session (secondes). */
    val maxSessionSeconds: Int = DEFAULT_MAX_SESSION_SECONDS,
) {
    /**
     * Keeps uri out of logs; equals, hashCode and copy still include uri.
     */
    override fun toString(): String =
        "BundleConfig(id=$id, label=$label, region=$region, " +
            "expiresAt=$expiresAt, uri=<masqué>)"

    /**
     * Applied when the field is absent on deserialization: 3300 s is 55 minutes.
     */
    companion object {
        /** Durée utilisée quand le champ est absent. */
        const val DEFAULT_MAX_SESSION_SECONDS = 3300
    }
}
