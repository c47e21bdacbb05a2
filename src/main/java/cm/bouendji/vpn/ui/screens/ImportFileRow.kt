/*
 * Renders a tappable row for importing a .bvpn file, leaving the file picking to the platform
 * layer.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

@Composable
private fun ColumnScope.ImportFileRow(tokens: Tokens, controller: AppController) {
    ListRow(
        title = "Importer un fichier .bvpn",
        subtitle = "Si l'application ne reçoit plus tes serveurs",
        icon = Ic.Download,
        iconColor = tokens.accent,
        chevron = true,
        onClick = controller.platform::pickOfflineFile
    )
}
