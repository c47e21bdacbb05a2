/*
 * Exposes the platform's offline-file picker as a plain no-argument callback.
 */
package cm.bouendji.vpn.ui.screens

import cm.bouendji.vpn.ui.Platform

internal class PickOfflineFileAction(private val platform: Platform) : () -> Unit {
  override fun invoke(): Unit {
        platform.pickOfflineFile()
    }
}
