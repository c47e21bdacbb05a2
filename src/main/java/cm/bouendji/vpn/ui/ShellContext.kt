package cm.bouendji.vpn.ui

import cm.bouendji.vpn.vpn.TunnelState

/** Dépendances partagées transmises à chaque écran navigable. */
class ShellContext(
    val c: AppController,
    val tunnel: TunnelState,
    val tunnelDetail: String?,
    val engineAvailable: Boolean,
    val openSupport: () -> Unit,
    val activity: android.app.Activity,
)
