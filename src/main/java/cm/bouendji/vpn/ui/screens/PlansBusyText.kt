/*
 * Shows one placeholder line for the plans list. The wording follows the controller's busy flag: a
 * loading message while busy, otherwise a message that no plan is available.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.theme.Tokens

private class PlansBusyText(
    private val c: AppController,
    private val t: Tokens,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(scope: ColumnScope) = run {
        // The busy flag is read at each composition, so the text is chosen anew every time this
        // block is drawn.
        val s = if (c.busy) "Chargement des forfaits…" else "Aucun forfait disponible pour le moment."
        T(s, t.label2, 15.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 30.dp))
    }
}
