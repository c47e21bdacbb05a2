/*
 * Adds invite, help and settings rows to a profile column, separated by dividers. Each row opens
 * its screen through the controller.
 */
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

@Composable
internal fun ColumnScope.ProfileMoreRows(tokens: Tokens, controller: AppController) {
            // Each click handler is remembered per controller, so the row receives a stable lambda
            // while the controller instance stays the same.
            val onInvite: () -> Unit = remember(controller) { { controller.go(Screen.INVITE) } }
            ListRow("Inviter un ami", icon = Ic.UserPlus, iconColor = tokens.gold, chevron = true, onClick = onInvite)
            // 58.dp matches the divider inset used by the other row groups.
            Divider(58.dp)
            val onHelp: () -> Unit = remember(controller) { { controller.go(Screen.HELP) } }
            ListRow("Aide", icon = Ic.Help, iconColor = tokens.mint, chevron = true, onClick = onHelp)
            Divider(58.dp)
            // Settings uses a fixed color here, where the other rows take theirs from the theme
            // tokens.
            val settingsTint = Color(0xFF6E7A72)
            val onSettings: () -> Unit = remember(controller) {
                    { controller.go(Screen.SETTINGS) }
                }
            ListRow(
                    "Paramètres",
                    icon = Ic.Gear,
                    iconColor = settingsTint,
                    chevron = true,
                    onClick = onSettings,
            )
}
