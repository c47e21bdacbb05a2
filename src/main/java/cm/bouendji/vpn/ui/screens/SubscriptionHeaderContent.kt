/*
 * Draws the top card of the subscription screen inside a box: a status and brand row, the plan
 * name, an expiry or prompt line and, only when active, a day countdown above a progress meter.
 * Plan data comes from the entitlement first and falls back to the subscription. The caller's
 * active flag picks the branch, and the active branch dereferences entitlement with !!, so active
 * must only be true when an entitlement is present.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.kit.Meter
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.Tokens

object SubscriptionHeaderContent {

    @Composable
    fun BoxScope.Content(
        entitlement: ApiClient.EntitlementDto?,
        subscription: ApiClient.SubscriptionDto?,
        tokens: Tokens,
        active: Boolean,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top row: status badge (left), brand mark (right)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                T(
                    text = if (active) "ACCÈS ACTIF" else "ACCÈS INACTIF",
                    color = tokens.noteInk,
                    size = 10.5.sp,
                    weight = FontWeight.SemiBold,
                    letterSpacing = 1.7.sp,
                )
                T(
                    text = "Kestrel VPN",
                    color = tokens.noteInk,
                    size = 13.sp,
                    fontFamily = Fonts.display,
                )
            }
            // Plan name
            T(
                text = entitlement?.planName ?: subscription?.planName ?: "Aucun forfait",
                color = tokens.noteInk,
                size = 30.sp,
                fontFamily = Fonts.display,
                weight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
            )
            // When active, it shows "Expire le" with the entitlement end date in DATE format, or
            // an empty line when fmt returns null. When inactive, it shows "Terminé" if any
            // subscription exists and otherwise a prompt to choose a plan.
            T(
                text = if (active) fmt(entitlement?.endsAt, DATE)?.let { "Expire le $it" } ?: ""
                       else subscription?.let { "Terminé" } ?: "Choisis un forfait pour activer ton accès",
                color = tokens.noteInk.copy(alpha = 0.8f),
                size = 13.sp,
            )
            if (active) {
                // Big countdown + meter
                T(
                    text = "${entitlement!!.daysRemaining} jour${if (entitlement.daysRemaining > 1) "s" else ""} restant${if (entitlement.daysRemaining > 1) "s" else ""}",
                    color = tokens.noteInk,
                    size = 24.sp,
                    fontFamily = Fonts.mono,
                    weight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 18.dp, bottom = 10.dp),
                )
                // This is the span of the whole subscription, from its start to its end. With no
                // subscription it falls back to daysRemaining, which makes the meter read full.
                val totalDays = subscription?.let {
                    daysBetween(it.startsAt, it.endsAt)
                } ?: entitlement.daysRemaining
                // This is the fraction of the period left, so 10 of 30 days gives about 0.33. A
                // zero or negative span gives an empty meter instead of dividing by zero.
                Meter(if (totalDays > 0) entitlement.daysRemaining.toFloat() / totalDays else 0f)
            }
        }
    }
}
