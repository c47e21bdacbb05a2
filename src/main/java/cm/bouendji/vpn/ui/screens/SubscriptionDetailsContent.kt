/*
 * Lists plan, activation date, expiry date and device usage as rows. Each value comes from the
 * entitlement first, then the subscription, and shows a dash when both are missing or fmt returns
 * null.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.ListRow

object SubscriptionDetailsContent {

    @Composable
    fun ColumnScope.Content(
        entitlement: ApiClient.EntitlementDto?,
        subscription: ApiClient.SubscriptionDto?,
        controller: AppController,
    ) {
        ListRow("Forfait", value = entitlement?.planName ?: subscription?.planName ?: "—")
        Divider()
        ListRow("Activé le", value = fmt(entitlement?.startsAt ?: subscription?.startsAt, DATE_TIME) ?: "—")
        Divider()
        ListRow("Expire le", value = fmt(entitlement?.endsAt ?: subscription?.endsAt, DATE_TIME) ?: "—")
        Divider()
        // Used devices come from the controller's profile and default to 0, and the limit defaults
        // to 1, so with no data the row reads "0 / 1".
        ListRow("Appareils", value = "${controller.me?.devicesUsed ?: 0} / ${entitlement?.deviceLimit ?: 1}")
    }
}
