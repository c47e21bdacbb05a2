/*
 * Creates a payment order for a plan, sending its id and revision.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.net.ApiClient

internal suspend fun createStartOrder(controller: AppController, plan: ApiClient.PlanDto): ApiClient.OrderDto =
    controller.container.api.createOrder(plan.id, plan.revision)
