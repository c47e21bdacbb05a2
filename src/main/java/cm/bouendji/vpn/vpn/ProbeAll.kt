/*
 * Probes every node of a tunnel plan concurrently and returns each node paired with its measured
 * delay, or null when the probe failed.
 */
package cm.bouendji.vpn.vpn

import cm.bouendji.vpn.config.SingBoxConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun VpnTunnelService.probeAll(
    plan: SingBoxConfig.TunnelPlan,
): List<Pair<SingBoxConfig.PlanNode, Int?>> = coroutineScope {
    // At most four probes run at the same time.
    val gate = Semaphore(4)
    plan.nodes.map { node -> async { probeNode(gate, node) } }.awaitAll()
}
