/*
 * Shows one button that closes the sheet and then asks the platform to open a mail link to
 * support.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.BlockBtn

internal class SheetHostSupportContent(private val appController: AppController) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    BlockBtn(
      "Contacter le support",
      onClick = {
        appController.sheet = null
        appController.platform.openUrl("mailto:support@company.example")
      },
    )
  }
}
