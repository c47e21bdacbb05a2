/*
 * Adds two tappable rows to a profile column, one showing the subscription plan and one showing
 * device usage. Each row navigates through the controller to its own screen. Both values come from
 * the optional server response when it is present, otherwise from local defaults.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.theme.Tokens

@Composable
internal fun ColumnScope.ProfileAccountRows(
    tokens: Tokens,
    response: ApiClient.MeResponse?,
    controller: AppController,
) {
            // A missing response or a missing entitlement both show "Aucun" as the plan.
            val planName = response?.entitlement?.planName ?: "Aucun"
            // Keyed on controller, so the row gets the same lambda across recompositions until the
            // controller instance changes.
            val onSubscription: () -> Unit = remember(controller) { { controller.go(Screen.SUBSCRIPTION) } }
            ListRow("Abonnement", icon = Ic.Card, iconColor = tokens.accent, value = planName, chevron = true,
                    onClick = onSubscription)
            Divider(58.dp)
            // Without server data, fall back to the locally known devices and a limit of one
            val used = if (response != null) response.devicesUsed
            else controller.devices.size
            val limit = if (response != null) response.devicesLimit else 1
            // Example: a response with 3 used and 5 allowed gives "3 / 5"; with no response and
            // two local devices it gives "2 / 1".
            val usage = "$used / $limit"
            val onDevices: () -> Unit = remember(controller) { { controller.go(Screen.DEVICES) } }
            ListRow("Mes appareils", icon = Ic.Devices, iconColor = tokens.inkIcon, value = usage, chevron = true,
                    onClick = onDevices)
}
