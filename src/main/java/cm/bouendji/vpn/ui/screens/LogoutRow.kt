/*
 * Renders one destructive-styled row that calls the controller's logout on tap, with no
 * confirmation in between.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.ListRow

@Composable
private fun ColumnScope.LogoutRow(controller: AppController) {
    ListRow(title = "Se déconnecter", onClick = controller::logout, destructive = true)
}
