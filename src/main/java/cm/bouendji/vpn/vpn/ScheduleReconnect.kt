/*
 * Launches a timer that renews the session by stopping the engine, closing the tun and calling
 * connect again.
 */
package cm.bouendji.vpn.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun VpnTunnelService.scheduleReconnect(scope: CoroutineScope, afterSeconds: Int) {
    scope.launch {
        // Waits at least a minute: afterSeconds 30 is raised to 60, giving 60 000 ms.
        delay(afterSeconds.coerceAtLeast(60) * 1000L)
        if (!isActive) return@launch
        promoteToForeground(TunnelState.RECONNECTING, "Renouvellement préventif de la session…")
        // An exception from stop is swallowed, so the tun still closes and connect still runs.
        runCatching { container.tunnelEngine.stop() }
        closeTun()
        connect()
    }
}
