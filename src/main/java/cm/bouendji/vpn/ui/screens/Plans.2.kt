package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.CtaBar
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupFooter
import cm.bouendji.vpn.ui.kit.GroupHeader
import cm.bouendji.vpn.ui.kit.LargeTitle
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.kit.NavBar
import cm.bouendji.vpn.ui.kit.Segmented
import cm.bouendji.vpn.ui.theme.LocalTokens
import com.composables.icons.lucide.Asterisk
import com.composables.icons.lucide.Lucide

@Composable
fun PlansScreen(ctx: ShellContext) {
    val c = ctx.c; val t = LocalTokens.current; val asTab = c.signedIn
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Signed in, the screen acts as a tab and offers no back action.
            NavBar(back = if (asTab) null else "Retour", onBack = if (asTab) null else ({ c.back() }))
            ScreenColumn(asTab, true) {
                LargeTitle("Forfaits")
                MemberCard(serialOf(c.me?.user?.id))

                // Groupe de forfaits — segmenté seulement si plusieurs tiers
                val tiers = c.plans.map { it.endpointTier }.distinct()
                var tier by rememberSaveable { mutableIntStateOf(0) }
                // tier is an index into TIER_ORDER, kept across recreation by rememberSaveable;
                // with one tier or none, shownTier is null and no filter applies.
                val shownTier = if (tiers.size > 1) TIER_ORDER[tier] else null
                if (tiers.size > 1) {
                    Spacer(Modifier.height(18.dp))
                    Segmented(TIER_ORDER.map { tierLabel(it) }, tier, { tier = it })
                    GroupFooter(tierHint(TIER_ORDER[tier]))
                }

                GroupHeader("Choisis ton billet")
                // An empty plan list shows a placeholder instead of an empty group.
                if (c.plans.isEmpty()) Group { Text("Aucun forfait proposé pour le moment.",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                    color = t.secondaryLabel, style = MaterialTheme.typography.bodyLarge) }

                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A null shownTier lets every plan through, so a single-tier list is shown in
                    // full.
                    c.plans.filter { shownTier == null || it.endpointTier == shownTier }.forEach { p ->
                        Bill(plan = p, selected = p.id == c.selectedPlan?.id,
                            onSelect = { c.selectedPlanId = p.id })
                    }
                }

                GroupHeader("Inclus dans chaque forfait")
                Group {
                    // lastInGroup below compares with 3, so it must stay in step with this
                    // four-item list.
                    listOf("Appareils illimités côté littoral",
                           "Téléchargez depuis le pays de votre choix",
                           "Autonomie allouée à l'abonnement", "Téléchargeable immédiatement").forEachIndexed { i, f ->
                        ListRow(f, sub = null, leading = {
                            Icon(Lucide.Asterisk, null, tint = t.tint, modifier = Modifier.size(12.dp))
                        }, overflow = false, onClick = {}, lastInGroup = i == 3)
                    }
                }
                GroupFooter("Sans engagement. Paiement Mobile Money sur une page sécurisée ; l'accès s'active seul une fois le paiement confirmé.")
                GroupFooter(c.error, error = true)
            }
        }
        CtaBar(this, persistHoriz = asTab) {
            val plan = c.selectedPlan
            // The button stays disabled until a plan is selected; signed-out users go to AUTH
            // before ORDER.
            BlockBtn(plan?.let { "Continuer · ${fcfa(it.priceXaf)} FCFA" } ?: "Continuer",
                { c.go(if (c.signedIn) Screen.ORDER else Screen.AUTH) },
                enabled = plan != null)
        }
    }
}

// Member serial: series prefix, then the user id's digits padded to 8 and split 4 / 4.
private fun serialOf(userId: String?): String {
    // Keeps only the digits, pads with '0' on the right and cuts to 8, so a null or digit-free id
    // gives "0000 0000", "u12" gives "1200 0000", and longer ids keep their first 8 digits.
    val d = (userId.orEmpty()).filter(Char::isDigit).padEnd(8, '0').take(8)
    return "$series ${d.take(4)} ${d.drop(4)}"
}
