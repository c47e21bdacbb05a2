/*
 * Returns the referral record from the container's API client, without any transformation.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.net.ApiClient

private suspend fun AppController.loadReferral(): ApiClient.ReferralDto {
    return container.api.referral()
}
