package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.CtaBar
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupFooter
import cm.bouendji.vpn.ui.kit.GroupHeader
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import cm.bouendji.vpn.ui.kit.LargeTitle
import cm.bouendji.vpn.ui.kit.NavBar
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.kit.noteBrush
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens

/** Forfaits ─ catalogue -> écran commande plein -> paiement navigateur. */

/** Badge "Populaire". */
@Composable
fun PopularBadge() {
    BadgeTag("Populaire", Tint.Reverse)
}

/**
 * Écran de commande du forfait sélectionné : récapitulatif, compte, moyen de paiement,
 * puis barre d'action de paiement en bas.
 */
@Composable
fun OrderScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    // Read once, so the summary card and the pay button use the same plan.
    val plan = c.selectedPlan
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            NavBar("Forfaits", { c.back() })
            ScreenColumn(ctaSpace = true) {
                LargeTitle("Commande")
                // With no plan the summary card is skipped and the account and payment groups
                // still render.
                if (plan != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(noteBrush(t.noteStart, t.noteEnd))
                            .border(1.dp, t.noteEdge, RoundedCornerShape(14.dp))
                            .padding(horizontal = 18.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            T(plan.name, t.noteInk, 17.sp, FontWeight.SemiBold)
                            T(planSummary(plan), t.noteInk.copy(alpha = 0.75f), 13.sp)
                        }
                        // Bottom alignment with a 4 dp pad lifts the small " FCFA" toward the
                        // baseline of the large amount.
                        Row(verticalAlignment = Alignment.Bottom) {
                            T(fcfa(plan.priceXaf), t.noteInk, 26.sp, FontWeight.SemiBold, Fonts.display)
                            T(
                                " FCFA", t.noteInk, 11.sp,
                                family = Fonts.mono,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                        }
                    }
                }
                GroupHeader("Ton compte")
                Group { AccountBlock(c) }
                GroupHeader("Moyen de paiement")
                Group { paymentMethodRow() }
                GroupFooter(c.error, true)
                GroupFooter("La page de paiement s'ouvre dans ton navigateur. Reviens ensuite ici : ton accès s'active dès que le paiement est confirmé.")
            }
        }
        // Declared after the Column inside the Box, so the bar draws over the bottom of the screen
        // content.
        CtaBar {
            BlockBtn(
                if (plan != null) "Payer ${fcfa(plan.priceXaf)} FCFA" else "Payer",
                c::startPayment,
                icon = Ic.Card,
                enabled = plan != null,
                busy = c.busy,
            )
        }
    }
}

/** Rangée du moyen de paiement — un seul choix pour l'instant. */
@Composable
private fun paymentMethodRow() {
    val t = LocalTokens.current
    // No click handler, so the single card method cannot be changed here.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Ic.Card, null, t.green, Modifier.size(20.dp))
        Text("Carte bancaire", color = t.ink, fontSize = 13.sp)
    }
}

/**
 * Example: 1536 MB, 30 days, 3 devices gives "1 Go · 30 j · jusqu'à 3 appareils". A null trafficMb
 * means "Illimité".
 */
private fun planSummary(p: ApiClient.PlanDto) = buildString {
    if (p.trafficMb == null) append("Illimité")
    else append(if (p.trafficMb >= 1024) "${p.trafficMb / 1024} Go" else "${p.trafficMb} Mo")
    // A null durationDays drops the duration segment entirely.
    if (p.durationDays != null) append(" · ${p.durationDays} j")
    // Plural "s" is added only above one, so 0 or 1 gives "appareil".
    append(" · jusqu'à ${p.maxDevices} appareil" + if (p.maxDevices > 1) "s" else "")
}
