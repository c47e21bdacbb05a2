/*
 * Lists each COUNTRIES pair as a row showing its name with the dial code beneath. Tapping a row
 * stores that row's position in the auth form and then sets controller.sheet to null.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.COUNTRIES
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

@Composable
internal fun ColumnScope.CountryOptions(controller: AppController, tokens: Tokens) {
    // Each element is split into name and dial. The list position itself is what gets stored as
    // countryIndex, so reordering COUNTRIES changes which country a saved index selects.
    COUNTRIES.forEachIndexed { index, (name, dial) ->
        if (index > 0) Divider()
        ListRow(
            title = name,
            onClick = {
                controller.authForm = controller.authForm.copy(countryIndex = index)
                controller.sheet = null
            },
            subtitle = "+$dial",
            trailing = {
                if (controller.authForm.countryIndex == index) {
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
