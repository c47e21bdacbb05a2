/*
 * Draws the bottom tab bar: a hairline separator over a 56 dp row, lifted above the navigation
 * bar, with one equal-width cell for each entry of TABS. Each cell takes its label and icon from
 * TAB_ITEMS. A cell is highlighted when the controller's current screen equals its tab, and
 * tapping it asks the controller to go there.
 */
package cm.bouendji.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import cm.bouendji.vpn.ui.theme.LocalTokens

/** Libellé et icône de chaque onglet de [TABS] (libellés repris des titres des écrans). */
private val TAB_ITEMS = mapOf(
    Screen.HOME to ("Accueil" to Ic.Power),
    Screen.SERVERS to ("Serveurs" to Ic.Globe),
    Screen.PLANS to ("Forfaits" to Ic.Card),
    Screen.PROFILE to ("Profil" to Ic.Gear),
)

/** Barre d'onglets du bas. */
@Composable
fun ShellTabs(controller: AppController) {
    val t = LocalTokens.current
    Column(Modifier.fillMaxWidth().background(t.surface).navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(t.separator))
        Row(Modifier.fillMaxWidth().height(56.dp)) {
            TABS.forEach { tab ->
                val (label, icon) = TAB_ITEMS.getValue(tab)
                // Selection is recomputed from controller.screen on every composition; a screen
                // outside the tabs leaves every cell unselected.
                val on = controller.screen == tab
                val color = if (on) t.accentText else t.label2
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .selectable(selected = on, role = Role.Tab, onClick = { controller.go(tab) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(icon, color, 22.dp)
                    Text(label, color = color, fontSize = 11.sp)
                }
            }
        }
    }
}
