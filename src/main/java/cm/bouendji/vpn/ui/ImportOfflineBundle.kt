package cm.bouendji.vpn.ui

import cm.bouendji.vpn.offline.OfflineBundle

/**
 * Importe un bundle hors-ligne à partir de ses octets.
 */
fun AppController.importOfflineBundle(bytes: ByteArray): OfflineBundle.Import =
    container.offlineBundle.import(bytes)
