/*
 * Launches a timer that, once waitMillis has passed and the scope is still active, clears the
 * vault, publishes the expired-subscription state and shuts the service down.
 */
package cm.bouendji.vpn.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun VpnTunnelService.scheduleExpiry(scope: CoroutineScope, waitMillis: Long) {
    scope.launch {
        delay(waitMillis)
        if (!isActive) return@launch
        container.vault.clear()
        publish(TunnelState.SUBSCRIPTION_EXPIRED, "Abonnement expiré : reconnexion impossible.")
        shutdown(null, true)
    }
}
