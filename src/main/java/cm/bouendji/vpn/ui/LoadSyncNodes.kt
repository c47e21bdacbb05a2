package cm.bouendji.vpn.ui

import cm.bouendji.vpn.config.SingBoxConfig

/** Returns the nodes currently in the vault, or an empty list when the vault is empty. */
internal suspend fun AppController.loadSyncNodes(): List<SingBoxConfig.PlanNode> {
    val payload = container.vault.read() ?: return emptyList()
    // Nodes are parsed from the vault payload on every call; nothing is cached.
    return SingBoxConfig.nodesOf(payload)
}
