/*
 * Shows the follow-up buttons of the import sheet, choosing between two sets by
 * appController.importOk. Every button sets sheet to null before acting, and sheetImportActions
 * builds this class and invokes it with its receiver column.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.Ic

internal class SheetHostImportContent(private val appController: AppController) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // After a successful import there is one connect button; otherwise the user can retry with
    // another file or reach support.
    if (appController.importOk) {
      BlockBtn(
        "Me connecter",
        onClick = {
          appController.sheet = null
          appController.go(Screen.HOME)
          appController.platform.toggleTunnel()
        },
        icon = Ic.Power,
      )
    } else {
      BlockBtn(
        "Choisir un autre fichier",
        onClick = {
          appController.sheet = null
          appController.platform.pickOfflineFile()
        },
      )
      BlockBtn(
        "Contacter le support",
        onClick = {
          appController.sheet = null
          appController.platform.openUrl("mailto:support@company.example")
        },
        kind = BtnKind.TINTED,
      )
    }
  }
}

/** Actions de la feuille « import » (Intro). */
@Composable
internal fun ColumnScope.sheetImportActions(c: AppController) = SheetHostImportContent(c)(this)
