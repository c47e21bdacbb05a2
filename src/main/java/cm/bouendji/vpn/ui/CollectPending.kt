/*
 * Collects the inbox's pending flow, running an offline import for each non-null value.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.offline.ImportInbox

internal suspend fun AppController.collectPending() {
    ImportInbox.pending.collect(BootPendingCollector(this))
}
