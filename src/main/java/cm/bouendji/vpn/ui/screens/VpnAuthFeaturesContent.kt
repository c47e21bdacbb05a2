/*
 * Lists three VPN features as icon rows with a divider between each pair, giving every icon its
 * own color from the Tokens passed in. The rows hold fixed text and no click actions.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

internal class VpnAuthFeaturesContent(private val tokens: Tokens) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    ListRow(
      title = "Chiffrement du trafic",
      icon = Ic.Lock,
      iconColor = tokens.accent,
      subtitle = "Ton trafic passe par un tunnel sécurisé.",
    )
    // Both dividers use the same 58.dp inset, so changing one without the other would leave them
    // misaligned.
    Divider(
      inset = 58.dp,
    )
    ListRow(
      title = "Aucun historique conservé",
      icon = Ic.EyeOff,
      iconColor = tokens.inkIcon,
      subtitle = "Le service ne journalise pas les sites que tu consultes.",
    )
    Divider(
      inset = 58.dp,
    )
    ListRow(
      title = "Bascule automatique",
      icon = Ic.Refresh,
      iconColor = tokens.mint,
      subtitle = "Si un serveur ne répond plus, un autre prend le relais.",
    )
  }
}
