/*
 * Runs the private refresh, returning any failure as a Result instead of throwing.
 */
package cm.bouendji.vpn.ui

private suspend fun AppController.refreshPrivateCatching() = runCatching { refreshPrivate() }
