/*
 * Starts the controller's offline import on each non-null emission, ignoring nulls and the bytes
 * themselves.
 */
package cm.bouendji.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

internal class BootPendingCollector(
    private val controller: AppController,
) : FlowCollector<ByteArray?> {
    override suspend fun emit(value: ByteArray?) {
        if (value != null) controller.importOffline()
    }
}
