package cm.bouendji.vpn.vpn

/** Compteurs cumulés d'octets montants et descendants. */
data class TrafficTotals(
    val uploadBytes: Long,
    val downloadBytes: Long,
)
