/*
 * Renders three stacked preference rows (appearance, reduced motion and notifications) separated
 * by inset dividers, each reading from or delegating to the controller.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.kit.PillSwitch
import cm.bouendji.vpn.ui.theme.Tokens

@Composable
internal fun ColumnScope.PreferenceRows(tokens: Tokens, controller: AppController) {
    ListRow(
        title = "Apparence",
        icon = Ic.Moon,
        iconColor = Color(0xFF3B4A40),
        value = controller.appearance.label,
        chevron = true,
        onClick = { controller.sheet = "appearance" }
    )
    Divider(inset = 58.dp)
    ListRow(
        title = "Mouvement réduit",
        icon = Ic.Refresh,
        iconColor = tokens.mint
    ) {
        // The switch shows reduceMotion and sends each new value to updateReduceMotion, just as
        // the DNS protection row does.
        PillSwitch(controller.reduceMotion, controller::updateReduceMotion)
    }
    Divider(inset = 58.dp)
    ListRow(
        title = "Notifications",
        icon = Ic.Bell,
        iconColor = Color(0xFFC2412D),
        chevron = true,
        onClick = controller.platform::requestNotifications
    )
}
