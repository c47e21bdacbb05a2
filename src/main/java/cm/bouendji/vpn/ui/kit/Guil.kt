package cm.bouendji.vpn.ui.kit

/** Les 4 guillochages du motif fort. */
enum class Guil { RING, ROSETTE, SEAL, WAVES }
