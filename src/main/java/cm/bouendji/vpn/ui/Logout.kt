/*
 * Ends the session on the server, then clears the local vault.
 */
package cm.bouendji.vpn.ui

private suspend fun AppController.logout() {
    // The server call's failure is swallowed so the vault is cleared even when logout throws.
    runCatching { container.api.logout() }
    container.vault.clear()
}
