/*
 * Measures one node's delay through the tunnel engine while holding a permit from the shared gate,
 * reporting progress and outcome to ServerBus and the meter.
 */
package cm.bouendji.vpn.vpn

import cm.bouendji.vpn.config.SingBoxConfig
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun VpnTunnelService.probeNode(
    gate: Semaphore,
    node: SingBoxConfig.PlanNode,
): Pair<SingBoxConfig.PlanNode, Int?> = gate.withPermit {
    // Marks the node as testing before the measurement so observers see progress.
    ServerBus.update(node.configId) { it.copy(probe = ProbeState.TESTING) }
    // The second parameter keeps its default; only the timeout is given.
    val result = container.tunnelEngine.measureDelayMs(node.tag, timeoutMs = 5_000)
    // A failed measurement becomes null, which the next steps record as a failure.
    val delay = result.getOrNull()
    meter.report(node.configId, delay != null, delay)
    ServerBus.update(node.configId) {
        it.copy(
            latencyMs = delay,
            probe = if (delay != null) ProbeState.OK else ProbeState.FAILED,
            method = ProbeMethod.TUNNEL,
        )
    }
    node to delay
}
