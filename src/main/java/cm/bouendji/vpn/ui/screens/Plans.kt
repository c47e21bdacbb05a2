/*
 * Builds the plan-purchase flow in Compose: a plan catalogue, an order screen and an order-result
 * screen, plus the French formatters they share for prices, durations and traffic. All three
 * screens read from and act on the shared controller `ctx.c`. The catalogue writes
 * `selectedPlanId`, and the order screen and its pay button then read `selectedPlan` for the price
 * and the `startOrder` call. The result screen maps the returned order's `status` and
 * `activationStatus` to an icon, a title and a set of action buttons, through `go`/`back`,
 * `checkOrder` and `reopenCheckout`.
 */
package cm.bouendji.vpn.ui.screens

import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.net.ApiClient
import java.text.NumberFormat
import java.util.Locale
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
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Tag
import cm.bouendji.vpn.ui.theme.LocalTokens
import com.composables.icons.lucide.Asterisk
import com.composables.icons.lucide.Lucide
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.kit.Banknote
import cm.bouendji.vpn.ui.kit.Guil
import cm.bouendji.vpn.ui.kit.Guilloche
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.kit.noteBrush
import cm.bouendji.vpn.ui.theme.Fonts
import androidx.compose.foundation.shape.RoundedCornerShape
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import androidx.compose.ui.text.style.TextAlign
import cm.bouendji.vpn.ui.kit.Btn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.DisplayTitle
import cm.bouendji.vpn.ui.kit.PermArt

/** Ordre des niveaux tarifaires : d'abord l'illimité, puis le limité. */
val TIER_ORDER = listOf("free-labs", "paid-gcp")

/**
 * Only "paid-gcp" maps to the limited label. Every other value, including unknown or empty tiers,
 * falls through to the unlimited label.
 */
fun tierLabel(tier: String): String = when (tier) {
    "paid-gcp" -> "Limité"
    else -> "Illimité"
}

/**
 * Uses the same fallback as tierLabel: only "paid-gcp" gets the fixed-server hint, and any other
 * tier gets the rotating-server hint.
 */
fun tierHint(tier: String): String = when (tier) {
    "paid-gcp" ->
        "Serveurs stables, disponibles en continu, avec un volume de données par forfait."
    else ->
        "Données sans limite ; les serveurs tournent par cycles et l'application bascule seule de l'un à l'autre."
}

/** Montant groupé à la française, avec des espaces ordinaires comme séparateurs de milliers. */
fun fcfa(amount: Int): String = NumberFormat.getIntegerInstance(Locale.FRANCE).format(amount)
    .replace('\u202f', ' ')
    .replace('\u00a0', ' ')

/** Durée lisible à partir d'un nombre de jours (1 jour → "24 heures", multiples de 30 → "N mois"). */
fun durationLabel(days: Int): String = when {
    // Branch order decides overlaps: 210 is divisible by both 30 and 7 but yields "7 mois" because
    // the month test runs first. Other cases: 60 gives "2 mois", 14 gives "2 semaines" and 10
    // gives "10 jours". The `days >= 30` guard keeps 0 out of the month branch, but 0 still
    // matches the week test and gives "0 semaines".
    days == 1 -> "24 heures"
    days % 30 == 0 && days >= 30 -> if (days == 30) "1 mois" else "${days / 30} mois"
    days % 7 == 0 -> if (days == 7) "1 semaine" else "${days / 7} semaines"
    else -> "$days jours"
}

/**
 * The plural "s" is added only when deviceLimit exceeds 1, so 0 and 1 both read singular. For
 * example, 30 days and 3 devices gives "1 mois · 3 appareils".
 */
internal fun planSummary(plan: ApiClient.PlanDto): String =
    "${durationLabel(plan.durationDays)} · ${plan.deviceLimit} appareil" +
        if (plan.deviceLimit > 1) "s" else ""

/**
 * Falls back to the uppercased app name when the brand word is blank. As a getter, it is
 * re-evaluated on every read, so it follows the current BrandTokens value.
 */
private val cardWord: String
    get() = BrandTokens.memberWord.ifBlank { "Sentinel VPN".uppercase() }

/** Initiales des deux premiers mots du nom de l'application. */
private val series: String
    get() = "Sentinel VPN".split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }

/**
 * Behaves differently on `c.signedIn`: as a signed-in tab it has no back button, while for guests
 * it shows "Retour" and its continue button leads to authentication instead of the order screen.
 */
@Composable
fun PlansScreen(ctx: ShellContext) {
    val c = ctx.c; val t = LocalTokens.current; val asTab = c.signedIn
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            NavBar(back = if (asTab) null else "Retour", onBack = if (asTab) null else ({ c.back() }))
            ScreenColumn(asTab, true) {
                LargeTitle("Forfaits")
                // A missing user or id still yields a serial, made of the series followed by zero
                // groups (see serialOf).
                MemberCard(serialOf(c.me?.user?.id))

                // Groupe de forfaits — segmenté seulement si plusieurs tiers
                val tiers = c.plans.map { it.endpointTier }.distinct()
                // The saved index points into TIER_ORDER, not into the tiers actually present, and
                // it survives recreation through rememberSaveable.
                var tier by rememberSaveable { mutableIntStateOf(0) }
                // With one distinct tier or none, shownTier is null, no segmented control is
                // drawn, and the filter below keeps every plan.
                val shownTier = if (tiers.size > 1) TIER_ORDER[tier] else null
                if (tiers.size > 1) {
                    Spacer(Modifier.height(18.dp))
                    Segmented(TIER_ORDER.map { tierLabel(it) }, tier, { tier = it })
                    GroupFooter(tierHint(TIER_ORDER[tier]))
                }

                GroupHeader("Choisis ton billet")
                // An empty catalogue shows this placeholder, and the bill list below then renders
                // nothing.
                if (c.plans.isEmpty()) Group { Text("Aucun forfait proposé pour le moment.",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                    color = t.label2, style = MaterialTheme.typography.bodyLarge) }

                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Selection is matched by plan id. Switching segments does not clear
                    // `selectedPlanId`, so the selected plan can belong to the tier that is now
                    // hidden.
                    c.plans.filter { shownTier == null || it.endpointTier == shownTier }.forEach { p ->
                        Bill(plan = p, selected = p.id == c.selectedPlan?.id,
                            onSelect = { c.selectedPlanId = p.id })
                    }
                }

                GroupHeader("Inclus dans chaque forfait")
                Group {
                    // The divider test below compares with 3, so it must stay in step with this
                    // four-item list.
                    listOf("Appareils illimités côté littoral",
                           "Téléchargez depuis le pays de votre choix",
                           "Autonomie allouée à l'abonnement", "Téléchargeable immédiatement").forEachIndexed { i, f ->
                        ListRow(f, leading = {
                            Icon(Lucide.Asterisk, null, tint = t.accent, modifier = Modifier.size(12.dp))
                        }, onClick = {})
                        if (i < 3) Divider()
                    }
                }
                GroupFooter("Sans engagement. Paiement Mobile Money sur une page sécurisée ; l'accès s'active seul une fois le paiement confirmé.")
                // Shows the controller's current error message with danger styling below the plan
                // list.
                GroupFooter(c.error, danger = true)
            }
        }
        CtaBar(hasTab = asTab) {
            // The button stays disabled until a plan is selected. fcfa formats its price with
            // Locale.FRANCE grouping and swaps the narrow and non-breaking spaces for plain ones,
            // so 12500 renders "Continuer · 12 500 FCFA". The destination is chosen from the
            // sign-in state at click time.
            val plan = c.selectedPlan
            BlockBtn(plan?.let { "Continuer · ${fcfa(it.priceXaf)} FCFA" } ?: "Continuer",
                { c.go(if (c.signedIn) Screen.ORDER else Screen.AUTH) },
                enabled = plan != null)
        }
    }
}

// Member serial: series prefix, then the user id's digits padded to 8 and split 4 / 4.
private fun serialOf(userId: String?): String {
    // Keeps only the digits, right-pads with '0' and cuts to eight characters. For example,
    // "a1b2c3" becomes "123", then "12300000", which displays as "<series> 1230 0000". A null or
    // digit-free id gives "0000 0000".
    val digits = (userId.orEmpty()).filter(Char::isDigit).padEnd(8, '0').take(8)
    return "$series ${digits.take(4)} ${digits.drop(4)}"
}

/**
 * Layers a header row, the large card word at bottom-start, a guilloche seal at center-end and the
 * serial row along the bottom. The align modifiers position each child inside Banknote's box
 * content.
 */
@Composable private fun MemberCard(serial: String) {
    val t = LocalTokens.current
    Banknote {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            T("CARTE DE MEMBRE", color = t.noteInk, size = 10.5.sp, weight = FontWeight.SemiBold, letterSpacing = 1.7.sp)
            T("SÉRIE $series", color = t.noteInk, size = 10.5.sp, weight = FontWeight.SemiBold, fontFamily = Fonts.mono, letterSpacing = 1.7.sp)
        }
        // The font drops from 68 to 44 sp once the word exceeds six characters, and maxLines = 1
        // keeps it on one line. The 38 dp bottom padding leaves room for the serial row beneath
        // it.
        T(cardWord, color = t.noteInk, size = if (cardWord.length > 6) 44.sp else 68.sp, weight = FontWeight.SemiBold, fontFamily = Fonts.display, maxLines = 1, modifier = Modifier.align(Alignment.BottomStart).padding(start = 20.dp, bottom = 38.dp))
        Box(Modifier.align(Alignment.CenterEnd).padding(end = 18.dp).size(100.dp).clip(CircleShape).background(noteBrush(t.noteStart, t.noteEnd)), contentAlignment = Alignment.Center) {
            Guilloche(Guil.SEAL, t.noteInk.copy(0.7f), Modifier.fillMaxSize())
            // The inner disc repeats the seal gradient over the guilloche and shows only the first
            // letter of the series.
            Box(Modifier.size(36.dp).clip(CircleShape).background(noteBrush(t.noteStart, t.noteEnd)).border(1.dp, t.noteEdge, CircleShape), contentAlignment = Alignment.Center) { T(series.take(1), color = t.noteInk, size = 18.sp, weight = FontWeight.SemiBold, fontFamily = Fonts.display) }
        }
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            T(serial, color = t.noteInk, size = 11.5.sp, fontFamily = Fonts.mono, weight = FontWeight.Medium, letterSpacing = 1.4.sp)
            T("Sample VPN", color = t.noteInk, size = 13.sp, fontFamily = Fonts.display)
        }
    }
}

/** Forfaits ─ catalogue -> écran commande plein -> paiement navigateur. */

/** Badge "Populaire". */
@Composable
fun PopularBadge() {
    // Uses the theme background as the tag fill and the label colour as its text.
    Tag("Populaire", LocalTokens.current.bg, LocalTokens.current.label)
}

/**
 * Écran de commande du forfait sélectionné : récapitulatif, compte, moyen de paiement,
 * puis barre d'action de paiement en bas.
 */
@Composable
fun OrderScreen(ctx: ShellContext) {
    // The plan is read from the controller on each composition. When it is null, the summary card
    // is skipped, while the account and payment groups still render and the pay button stays
    // disabled.
    val c = ctx.c
    val t = LocalTokens.current
    val plan = c.selectedPlan
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            NavBar("Forfaits", { c.back() })
            ScreenColumn(bottomPad = true) {
                LargeTitle("Commande")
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
                        // weight(1f) gives the name column all remaining width, so the price keeps
                        // its natural width at the right edge.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            T(plan.name, t.noteInk, 17.sp, FontWeight.SemiBold)
                            T(orderSummary(plan), t.noteInk.copy(alpha = 0.75f), 13.sp)
                        }
                        // Bottom alignment sets the small " FCFA" suffix against the base of the
                        // large amount, and its 4 dp bottom padding lifts it slightly.
                        Row(verticalAlignment = Alignment.Bottom) {
                            T(fcfa(plan.priceXaf), t.noteInk, 26.sp, FontWeight.SemiBold, Fonts.display)
                            T(
                                " FCFA", t.noteInk, 11.sp,
                                fontFamily = Fonts.mono,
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
        CtaBar {
            // Payment starts through the controller's startOrder, and `c.busy` switches the button
            // to its loading state while that work runs.
            BlockBtn(
                if (plan != null) "Payer ${fcfa(plan.priceXaf)} FCFA" else "Payer",
                c::startOrder,
                icon = Ic.Card,
                enabled = plan != null,
                loading = c.busy,
            )
        }
    }
}

/** Rangée du moyen de paiement — un seul choix pour l'instant. */
@Composable
private fun paymentMethodRow() {
    val t = LocalTokens.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Ic.Card, t.mint, 20.dp)
        Text("Carte bancaire", color = t.label, fontSize = 13.sp)
    }
}

/**
 * A null trafficMb reads as unlimited. Values of 1024 or more become whole Go by integer division,
 * so 1536 shows "1 Go" and 500 shows "500 Mo". Duration stays in raw days, so trafficMb 2048, 30
 * days and 2 devices give "2 Go · 30 j · jusqu'à 2 appareils".
 */
private fun orderSummary(p: ApiClient.PlanDto) = buildString {
    if (p.trafficMb == null) append("Illimité")
    else append(if (p.trafficMb >= 1024) "${p.trafficMb / 1024} Go" else "${p.trafficMb} Mo")
    if (p.durationDays != null) append(" · ${p.durationDays} j")
    append(" · jusqu'à ${p.deviceLimit} appareil" + if (p.deviceLimit > 1) "s" else "")
}

// Shows the result of an order and the buttons that act on it.
@Composable
fun OrderDoneScreen(ctx: ShellContext) {
    val controller = ctx.c
    val order = controller.order
    val status = order?.status
    // Activation is checked separately from payment status and takes precedence over it in every
    // `when` below.
    val activated = order?.activationStatus == "active"
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            NavBar(
                back = "Forfaits",
                onBack = { controller.back() },
            )
            ScreenColumn(bottomPad = true) {
                PermArt(
                    icon = when {
                        // Activated or "paid" shows a check, while "failed" or "expired" shows a
                        // cross. Any other status, or a null order, falls through to the clock.
                        activated || status == "paid" -> Ic.Check
                        status == "failed" || status == "expired" -> Ic.X
                        else -> Ic.Clock
                    },
                )
                Spacer(Modifier.height(18.dp))
                DisplayTitle(
                    when {
                        activated -> "Accès activé."
                        status == "paid" -> "Paiement reçu."
                        status == "failed" -> "Paiement échoué."
                        status == "expired" -> "Lien expiré."
                        else -> "Commande créée."
                    },
                    align = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                if (order != null) {
                    // The reference shows only the first eight characters of orderId, uppercased,
                    // next to the formatted amount.
                    T(
                        "Réf. ${order.orderId.take(8).uppercase()} · ${fcfa(order.price.amount)} FCFA",
                        color = LocalTokens.current.label2,
                        size = 13.5.sp,
                        fontFamily = Fonts.mono,
                        align = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Group {}
                GroupFooter(controller.error, true)
            }
        }
        CtaBar {
            // Activated orders lead home to connect, and failed or expired orders lead back to the
            // catalogue. Every other state offers a payment check through `controller.checkOrder`,
            // with the busy flag driving its loading state.
            when {
                activated -> BlockBtn("Me connecter", { controller.go(Screen.HOME) }, icon = Ic.Power)
                status == "failed" || status == "expired" -> {
                    BlockBtn("Choisir un forfait", { controller.go(Screen.PLANS) })
                }
                else -> {
                    BlockBtn(
                        "Vérifier le paiement",
                        onClick = controller::checkOrder,
                        loading = controller.busy,
                    )
                    // The reopen button appears only when the order carries a checkout URL, so a
                    // null order or a null checkout hides it.
                    if (order?.checkout?.url != null) {
                        Btn(
                            "Rouvrir la page de paiement",
                            onClick = controller::reopenCheckout,
                            modifier = Modifier.fillMaxWidth(),
                            kind = BtnKind.PLAIN,
                        )
                    }
                }
            }
        }
    }
}

// Rethrows the given throwable unchanged.
private fun rethrow(thrown: Throwable): Nothing = throw thrown
