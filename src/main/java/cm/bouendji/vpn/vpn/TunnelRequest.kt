package cm.bouendji.vpn.vpn

import android.os.ParcelFileDescriptor

/**
 * Both Clash API values default to null, so callers may omit them.
 */
data class TunnelRequest(
    val configJson: String,
    val tun: ParcelFileDescriptor,
    val protect: (fd: Int) -> Boolean,
    /** Appelé en cas d'erreur fatale du moteur. */
    val onFatal: (String) -> Unit,
    /** Port de l'API Clash, facultatif. */
    val clashApiPort: Int? = null,
    val clashApiSecret: String? = null,
)
