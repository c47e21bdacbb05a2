/*
 * Fetches the me response from the container's API client and returns it unchanged.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.net.ApiClient

private suspend fun AppController.loadMe(): ApiClient.MeResponse {
    return container.api.me()
}
