package cm.bouendji.vpn.vpn

/** Un serveur avec sa mesure courante. */
data class ServerStatus(
    val configId: String,
    val tag: String,
    val label: String,
    val region: String,
    val latencyMs: Int? = null,
    val probe: ProbeState = ProbeState.UNKNOWN,
    val method: ProbeMethod? = null,
)
