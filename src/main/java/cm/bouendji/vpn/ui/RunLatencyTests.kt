/*
 * Probes each node with a direct TCP connect, at most four at a time, writing TESTING and then the
 * outcome into the ServerBus entry for that config id. Returns once every probe has finished.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.config.SingBoxConfig
import cm.bouendji.vpn.vpn.ProbeMethod
import cm.bouendji.vpn.vpn.ProbeState
import cm.bouendji.vpn.vpn.ServerBus
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun AppController.runLatencyTests(nodes: List<SingBoxConfig.PlanNode>) = coroutineScope {
    // Limit concurrency to 4
    val sem = Semaphore(4)
    nodes.map { node ->
        async {
            sem.withPermit {
                ServerBus.update(node.configId) { it.copy(probe = ProbeState.TESTING) }
                // The connect waits up to four seconds, while the permit stays held.
                val ms = tcpConnectMs(node.host, node.port)
                ServerBus.update(node.configId) {
                    it.copy(
                        latencyMs = ms,
                        probe = if (ms != null) ProbeState.OK else ProbeState.FAILED,
                        method = ProbeMethod.DIRECT
                    )
                }
            }
        }
    }.awaitAll()
}
