/*
 * Revokes one device on the server, then reloads devices so the list reflects that change.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.net.ApiClient

private suspend fun AppController.revokeDevice(device: ApiClient.DeviceDto) {
    container.api.revokeDevice(device.id)
    // This line is not reached if revocation throws, so devices stays unchanged.
    devices = container.api.devices().items
}
