/*
 * Returns the stats object from the container's API client without any transformation.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.net.ApiClient

private suspend fun AppController.loadStatsDto(): ApiClient.StatsDto {
    return container.api.stats()
}
