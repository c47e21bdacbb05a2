package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

/**
 * Three navigation rows separated by dividers; each click only calls controller.go with its own
 * screen.
 */
@Composable
internal fun ColumnScope.ProfileMoreRows(tokens: Tokens, controller: AppController) {
            val ic = Ic.UserPlus
            val gold = tokens.gold
            // Remembered per controller so recomposition keeps the same lambda instance.
            val onInvite: () -> Unit = remember(controller) { { controller.go(Screen.INVITE) } }
            ListRow("Inviter un ami", icon = ic, iconColor = gold, chevron = true, onClick = onInvite)
            Divider(58.dp)
            val ic1 = Ic.Help
            val mint = tokens.mint
            val controller1 = controller
            val onHelp: () -> Unit = remember(controller1) { { controller1.go(Screen.HELP) } }
            ListRow("Aide", icon = ic1, iconColor = mint, chevron = true, onClick = onHelp)
            Divider(58.dp)
            val ic2 = Ic.Gear
            // Fixed colour rather than a tokens value, so this tint does not follow theme tokens.
            val settingsTint = Color(0xFF6E7A72)
            val controller2 = controller
            val onSettings: () -> Unit = remember(controller2) {
                    { controller2.go(Screen.SETTINGS) }
                }
            ListRow(
                    "Paramètres",
                    icon = ic2,
                    iconColor = settingsTint,
                    chevron = true,
                    onClick = onSettings,
            )
}
