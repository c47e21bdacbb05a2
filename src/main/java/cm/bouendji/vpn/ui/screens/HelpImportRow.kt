/*
 * Shows a help row that asks the controller's platform to let the user pick an offline backup
 * file.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

class HelpImportRow(private val t : Tokens,private val controller : AppController) {
    @Composable
    operator fun invoke()
     {
        val platform = controller.platform
        // The method reference is remembered with platform as its key, so the click handler keeps
        // the same identity across recompositions until controller.platform changes.
        ListRow(
            title = "Importer un fichier de secours",
            icon = Ic.Download,
            iconColor = t.accent,
            subtitle = "Fichier .bvpn envoyé par le support",
            chevron = true,
            onClick = remember(platform) { platform::pickOfflineFile },
        )
    }
}
