/*
 * Lists every Appearance entry as a tappable row, with a divider between rows. Tapping a row
 * passes that option to controller.updateAppearance and then sets controller.sheet to null. The
 * row equal to controller.appearance shows an accent check mark.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Appearance
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

@Composable
internal fun ColumnScope.AppearanceOptions(controller: AppController, tokens: Tokens) {
    Appearance.entries.forEachIndexed { index, option ->
        if (index > 0) Divider()
        ListRow(
            title = option.label,
            onClick = {
                controller.updateAppearance(option)
                controller.sheet = null
            },
            trailing = {
                if (controller.appearance == option) {
                    Icon(
                        Ic.Check,
                        color = tokens.accent,
                        size = 20.dp,
                        strokeWidth = 2.4f,
                    )
                }
            },
        )
    }
}
