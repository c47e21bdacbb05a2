package cm.bouendji.vpn.ui

import cm.bouendji.vpn.offline.OfflineBundle

internal suspend fun AppController.recordImport(result: OfflineBundle.Import.Accepted): Boolean {
    val queued = (store.getString("offline.toReport") ?: "")
        .split(',')
        .filter(String::isNotBlank)
    // Keep at most the 16 most recent distinct bundle ids
    return store.putString(
        "offline.toReport",
        (queued + result.bundleId).distinct().takeLast(16).joinToString(","),
    )
}
