package cm.bouendji.vpn.ui

/**
 * Actions dépendantes de la plateforme (partager, copier, ouvrir un navigateur, le VPN),
 * fournies par l'hôte à l'interface.
 */
interface Platform {
    /** Partage un texte via la feuille de partage native. */
    fun share(text: String)
    /** Copie un texte dans le presse-papiers (`label` étiquette le clip). */
    fun copy(label: String, text: String)
    /** Ouvre une URL dans le navigateur. */
    fun openUrl(url: String)
    /** Ouvre les réglages système du VPN. */
    fun openVpnSettings()
    /** Indique si l'OS attend encore le consentement VPN. */
    fun needsVpnConsent(): Boolean
    /** Demande la permission de notifications. */
    fun requestNotifications()
    /** Ouvre le sélecteur de fichier pour importer un profil hors-ligne. */
    fun pickOfflineFile()
    /** Connecte/déconnecte le tunnel. */
    fun toggleTunnel()
}
