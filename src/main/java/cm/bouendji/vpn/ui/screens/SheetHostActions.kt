/*
 * Renders the action buttons at the bottom of a sheet: up to two optional community buttons, then
 * one closing button whose label and effect depend on appController.accessActive. The community
 * buttons only hand their link to the platform, while the closing button changes app state by
 * clearing the sheet and sometimes navigating.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.Ic

internal class SheetHostActions(private val appController: AppController) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // Community links are only shown when their link is not blank.
    if (BrandTokens.communityWhatsappUrl.isNotBlank()) {
      BlockBtn(
        "Rejoindre la communauté WhatsApp",
        onClick = {
          appController.platform.openUrl(BrandTokens.communityWhatsappUrl)
        },
        icon = Ic.Whatsapp,
      )
    }
    if (BrandTokens.communityTelegramUrl.isNotBlank()) {
      BlockBtn(
        "Rejoindre le canal Telegram",
        onClick = {
          appController.platform.openUrl(BrandTokens.communityTelegramUrl)
        },
        kind = BtnKind.TINTED,
        icon = Ic.Telegram,
      )
    }
    val label =
      if (appController.accessActive) {
        "C'est parti"
      } else {
        "Voir les forfaits"
      }
    // Tapping always clears appController.sheet first, so the sheet is gone before any navigation;
    // only when access is inactive does it go on to the plans screen.
    BlockBtn(
      label,
      onClick = {
        appController.sheet = null
        if (!appController.accessActive) {
          appController.go(Screen.PLANS)
        }
      },
      kind =
        if (BrandTokens.communityWhatsappUrl.isNotBlank()) {
          BtnKind.TINTED
        } else {
          BtnKind.FILLED
        },
    )
  }
}
