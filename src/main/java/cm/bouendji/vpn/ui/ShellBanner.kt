/*
 * Draws one rounded row holding the tunnel notice next to a small colored dot for the tunnel
 * state. The whole row becomes tappable when the state calls for an action. The state decides both
 * the dot color and the optional action, while the text comes from the caller and is drawn empty
 * when null.
 */
package cm.bouendji.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.LocalTokens
import cm.bouendji.vpn.vpn.TunnelState

/** Bandeau des avis du tunnel ; selon l'état, une action mène au support ou aux forfaits. */
@Composable
fun ShellBanner(
    tunnelState: TunnelState,
    bannerText: String?,
    controller: AppController,
    onOpenSupport: () -> Unit,
) {
    val t = LocalTokens.current
    // Any state other than the four named here, DEVICE_REVOKED and SUBSCRIPTION_EXPIRED included,
    // falls to the danger color.
    val dot = when (tunnelState) {
        TunnelState.CONNECTED -> t.mint
        TunnelState.CONNECTING, TunnelState.RECONNECTING -> t.warning
        TunnelState.STOPPED -> t.label3
        else -> t.danger
    }
    // Only DEVICE_REVOKED and SUBSCRIPTION_EXPIRED carry an action. Its label appears at the end
    // of the row, and a tap anywhere in the row runs it.
    val action: Pair<String, () -> Unit>? = when (tunnelState) {
        TunnelState.DEVICE_REVOKED -> "Support" to onOpenSupport
        TunnelState.SUBSCRIPTION_EXPIRED -> "Forfaits" to { controller.go(Screen.PLANS) }
        else -> null
    }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(t.hud)
            .then(if (action != null) Modifier.clickable(onClick = action.second) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the width left after the dot and the action label, keeping the
        // label pinned to the right edge.
        Text(bannerText.orEmpty(), color = t.onHud, fontSize = 13.sp, modifier = Modifier.weight(1f))
        if (action != null) Text(action.first, color = t.onHud, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
