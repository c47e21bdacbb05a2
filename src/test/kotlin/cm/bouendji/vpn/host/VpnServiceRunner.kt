package cm.bouendji.vpn.host

import cm.bouendji.vpn.vpn.VpnTunnelService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric records the services an app starts without running them: [deliver] runs each
 * recorded start (VpnTunnelService.start, stop, select, probe) on one service instance, as the
 * system would; [close] destroys that instance.
 */
class VpnServiceRunner {
    private var service: ServiceController<VpnTunnelService>? = null

    fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val running = service ?: Robolectric.buildService(VpnTunnelService::class.java, intent).create()
            service = running
            running.withIntent(intent).startCommand(0, 0)
        }
    }

    fun close() {
        service?.destroy()
        service = null
    }
}
