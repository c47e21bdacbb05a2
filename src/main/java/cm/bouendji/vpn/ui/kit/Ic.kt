package cm.bouendji.vpn.ui.kit

/**
 * Les icônes de l'application, tracées par [Icon] (viewBox 24).
 * Faute de dessins, chaque icône est un simple disque plein qui tient sa place.
 */
enum class Ic {
    Arrow, ArrowDown, ArrowUp, Ban, Bell, Bolt, Card, Check, ChevronDown, Clock, Devices, Dns, Doc,
    Download, Export, EyeOff, Gear, Globe, Help, Infinity, Key, Lock, Moon, Phone, Plus, Power,
    Refresh, Share, Shield, Spark, Star, Telegram, UserPlus, Whatsapp, X;

    /** Sous-chemins SVG de l'icône. */
    val paths: List<String> get() = listOf(circle(12f, 12f, 8f))

    /** Vrai : l'icône se remplit au lieu de se tracer. */
    val filled: Boolean get() = true
}
