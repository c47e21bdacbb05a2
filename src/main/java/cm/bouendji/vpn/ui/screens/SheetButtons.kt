/*
 * Shows two stacked buttons. Both set controller.sheet to null, and the first one also navigates
 * to Screen.PLANS.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.BtnKind

@Composable
internal fun ColumnScope.SheetButtons(controller: AppController) {
    BlockBtn("Voir les forfaits", onClick = {
        controller.sheet = null
        controller.go(Screen.PLANS)
    })
    // This button uses the tinted style and only sets controller.sheet to null, with no
    // navigation.
    BlockBtn(
        "Plus tard",
        kind = BtnKind.TINTED,
        onClick = { controller.sheet = null },
    )
}
