/*
 * Fetches the order with the given order's id from the API.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.net.ApiClient

private suspend fun AppController.fetchOrder(current: ApiClient.OrderDto): ApiClient.OrderDto =
    container.api.order(current.orderId, true)
