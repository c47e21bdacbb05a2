/*
 * Lists four fixed plan features as icon rows separated by dividers. Each icon takes its own
 * colour from the theme tokens, and only the last row has a subtitle.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

private class PlansFeatureRows(
    private val t: Tokens,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(scope: ColumnScope) = run {
        ListRow(title = "Internet illimité pendant ton forfait", icon = Ic.Infinity, iconColor = t.accent)
        // Every divider between rows gets the same 58dp argument, so the separators stay uniform.
        Divider(58.dp)
        ListRow(title = "Bascule automatique entre serveurs", icon = Ic.Bolt, iconColor = t.gold)
        Divider(58.dp)
        ListRow(title = "Protection DNS chiffrée", icon = Ic.Dns, iconColor = t.inkIcon)
        Divider(58.dp)
        // The last row is followed by no divider, so the list ends on this row.
        ListRow(title = "Tous les pays de la liste", icon = Ic.Globe, iconColor = t.mint, subtitle = "Choix libre ou automatique")
    }
}
