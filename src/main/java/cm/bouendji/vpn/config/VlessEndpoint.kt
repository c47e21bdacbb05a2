package cm.bouendji.vpn.config

/** Paramètres d'un point d'accès VLESS ; l'UUID est masqué dans toString. */
data class VlessEndpoint(
    val uuid: String,
    val host: String,
    val port: Int,
    val tls: Boolean,
    val sni: String?,
    val wsPath: String,
    val hostHeader: String?,
    val fingerprint: String?,
    val alpn: String?,
) {
    /**
     * The UUID never appears in string output; hostHeader, fingerprint and alpn are omitted too.
     */
    override fun toString(): String =
        "VlessEndpoint(host=$host, port=$port, tls=$tls, sni=$sni, path=$wsPath, uuid=<masqué>)"
}
