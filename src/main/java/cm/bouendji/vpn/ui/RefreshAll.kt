/*
 * Reloads plans, picks a default plan, then refreshes private data and the tracked order as
 * needed.
 */
package cm.bouendji.vpn.ui

private suspend fun AppController.refreshAll(refreshOrder: Boolean) {
    plans = container.api.plans("YOUR_TENANT_ID").items
    // Fills only an empty selection: the first featured plan, else the first plan, else null when
    // no plans exist.
    if (selectedPlanId == null) selectedPlanId = plans.firstOrNull { it.featured }?.id ?: plans.firstOrNull()?.id
    if (signedIn) refreshPrivate()
    if (refreshOrder) order = order?.let { container.api.order(it.orderId, true) }
    // This check follows the order reload, so an order that just became active triggers
    // refreshPrivate, which can then run twice.
    if (order?.activationStatus == "active") refreshPrivate()
}
