/*
 * Renders one settings row for DNS protection, with the on/off state kept in the controller rather
 * than in the row.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.kit.PillSwitch
import cm.bouendji.vpn.ui.theme.Tokens

@Composable
internal fun ColumnScope.DnsProtectionRow(tokens: Tokens, controller: AppController) {
    ListRow(
        title = "Protection DNS",
        subtitle = "Requêtes DNS chiffrées dans le tunnel",
        icon = Ic.Dns,
        iconColor = tokens.accent
    ) {
        // The switch shows dnsProtection and hands each new value to updateDnsProtection.
        PillSwitch(controller.dnsProtection, controller::updateDnsProtection)
    }
}
