package cm.bouendji.vpn.ui

/**
 * Variante silencieuse : les échecs de l'envoi des bundles consommés sont ignorés.
 */
internal suspend fun AppController.reportConsumedBundlesQuietly() {
    // Any failure from reportConsumedBundles is caught and dropped; callers never see it.
    runCatching { reportConsumedBundles() }
}
