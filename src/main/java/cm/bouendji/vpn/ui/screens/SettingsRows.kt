/*
 * Builds the settings rows for automatic connection, automatic server choice and the kill switch.
 * The two switches read controller values when they are composed and report changes back through
 * controller calls. The kill-switch row holds no state of its own and only hands off to the
 * platform's VPN settings.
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
import cm.bouendji.vpn.ui.kit.PillSwitch
import cm.bouendji.vpn.ui.theme.Tokens
import cm.bouendji.vpn.vpn.ServerBus

@Composable
internal fun ColumnScope.SettingsRows(tokens: Tokens, controller: AppController) {
            ListRow("Connexion automatique", icon = Ic.Bolt, iconColor = tokens.accent, subtitle = "À l'ouverture de l'application",
                    trailing = @Composable
                    {
                        val autoConnect = controller.autoConnect
                        // A remembered function reference keeps the callback stable per
                        // controller, so PillSwitch is not handed a new lambda on each
                        // recomposition.
                        val onAutoConnect: (Boolean) -> Unit = remember(controller) { controller::updateAutoConnect }
                        PillSwitch(autoConnect, onAutoConnect)
                    })
            Divider(58.dp)
            // The subtitle and the switch below both compare preferredServer with ServerBus.AUTO,
            // so they always agree.
            ListRow("Serveur automatique", icon = Ic.Globe, iconColor = tokens.mint, subtitle = if (controller.preferredServer == ServerBus.AUTO) {                "Le plus rapide, bascule seule en cas de panne"
            } else {
                "Choix manuel ; la bascule reste active"
            }, trailing = @Composable
                    {
                        val isAuto = controller.preferredServer == ServerBus.AUTO
                        // Turning automatic selection off opens the server list for a manual choice
                        val onServer: (Boolean) -> Unit = remember(controller) { {
                                // Switching on stores AUTO directly. Switching off only navigates
                                // and leaves the preference unchanged here, so the switch still
                                // shows on until preferredServer changes.
                                if (it) {
                                    controller.selectServer(ServerBus.AUTO)
                                } else {
                                    controller.go(Screen.SERVERS)
                                }
                            } }
                        PillSwitch(isAuto, onServer)
                    })
            Divider(58.dp)
            val killTint = Color(0xFFC2412D)
            val platform = controller.platform
            // Tapping calls platform.openVpnSettings, so blocking traffic is left to the system
            // VPN settings.
            val onKillSwitch: () -> Unit = remember(platform) { platform::openVpnSettings }
            ListRow("Kill switch", icon = Ic.Power, iconColor = killTint, subtitle = "Bloquer Internet si le VPN se coupe", chevron = true, onClick = onKillSwitch)
}
