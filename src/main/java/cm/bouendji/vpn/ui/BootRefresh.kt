/*
 * Boot-time refresh that only delegates to the controller's full refresh.
 */
package cm.bouendji.vpn.ui

internal suspend fun AppController.bootRefresh() {
    refreshAll()
}
