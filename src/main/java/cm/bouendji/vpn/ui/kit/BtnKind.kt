package cm.bouendji.vpn.ui.kit

/** Les 4 variantes de bouton. */
enum class BtnKind { FILLED, TINTED, GRAY, PLAIN }
