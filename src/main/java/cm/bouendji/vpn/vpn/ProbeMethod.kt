package cm.bouendji.vpn.vpn

/** Voie par laquelle une mesure a été obtenue. */
enum class ProbeMethod { TUNNEL, DIRECT }
