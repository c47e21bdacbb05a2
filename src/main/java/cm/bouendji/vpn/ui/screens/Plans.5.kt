package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.bouendji.vpn.ui.CtaBar
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.Btn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.DisplayTitle
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupFooter
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.NavBar
import cm.bouendji.vpn.ui.kit.PermArt
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens

// Shows the result of an order and the buttons that act on it.
@Composable
fun OrderDoneScreen(ctx: ShellContext) {
    val controller = ctx.c
    val order = controller.order
    val status = order?.status
    // False when there is no order, so a null order shows the clock, "Commande créée." and the
    // check button.
    val activated = order?.activationStatus == "active"
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            NavBar(
                title = "Forfaits",
                onBack = { controller.back() },
            )
            ScreenColumn(scroll = true, padBottom = true) {
                PermArt(
                    icon = when {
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
                    T(
                        "Réf. ${order.orderId.take(8).uppercase()} · ${fcfa(order.price.amount)} FCFA",
                        color = LocalTokens.current.label2,
                        size = 13.5.sp,
                        font = Fonts.mono,
                        align = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Group {}
                GroupFooter(controller.error, true)
            }
        }
        CtaBar {
            // Activation is tested before payment status, so an activated order always offers
            // connecting, whatever its status says. A paid order not yet activated falls through
            // to the check button.
            when {
                activated -> BlockBtn("Me connecter", { controller.go(Screen.HOME) }, icon = Ic.Power)
                // A failed or expired order cannot be re-checked here, so the user is sent back to
                // choose a plan.
                status == "failed" || status == "expired" -> {
                    BlockBtn("Choisir un forfait", { controller.go(Screen.PLANS) })
                }
                else -> {
                    BlockBtn(
                        "Vérifier le paiement",
                        onClick = controller::checkOrder,
                        loading = controller.busy,
                    )
                    // Hidden when the order has no checkout or the checkout has no URL.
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
