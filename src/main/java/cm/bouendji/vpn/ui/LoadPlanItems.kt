/*
 * Requests plans for a fixed tenant identifier and returns only their item list.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.net.ApiClient

private suspend fun AppController.loadPlanItems(): List<ApiClient.PlanDto> =
    container.api.plans("YOUR_TENANT_ID").items
