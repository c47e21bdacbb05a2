package cm.bouendji.vpn.ui

import cm.bouendji.vpn.config.SingBoxConfig

/** Loads all vault nodes for a latency pass. */
internal suspend fun AppController.loadTestNodes(): List<SingBoxConfig.PlanNode> {
    // An empty vault gives an empty list, so the latency pass probes nothing.
    val payload = container.vault.read() ?: return emptyList()
    return SingBoxConfig.nodesOf(payload)
}
