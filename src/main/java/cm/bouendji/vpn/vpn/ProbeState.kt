package cm.bouendji.vpn.vpn

/** État de mesure d'un serveur. */
enum class ProbeState { UNKNOWN, TESTING, OK, FAILED }
