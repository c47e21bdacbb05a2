/*
 * Loads saved UI and VPN preferences from the store into the controller, then returns onboarding
 * status and whether an API session exists.
 */
package cm.bouendji.vpn.ui

import cm.bouendji.vpn.vpn.ServerBus

internal suspend fun AppController.restoreState(): Pair<Boolean, Boolean> {
    // A missing or unrecognized appearance name falls back to AUTO.
    appearance = (
        runCatching { Appearance.valueOf(store.getString("ui.appearance") ?: "AUTO") }
            .getOrDefault(Appearance.AUTO)
    )
    reduceMotion = (store.getString("ui.reduceMotion") == "1")
    autoConnect = (store.getString("ui.autoConnect") == "1")
    // Unlike the other flags, DNS protection stays on unless stored as "0".
    dnsProtection = (store.getString("vpn.dnsProtection") != "0")
    favorites = (
        (store.getString("ui.favorites") ?: "")
            .split(',')
            .filter(String::isNotBlank)
            .toSet()
    )
    preferredServer = (store.getString("vpn.preferredServer") ?: ServerBus.AUTO)
    return Pair(
        store.getString("ui.onboarded") == "1",
        runCatching { container.api.hasSession() }.getOrDefault(false),
    )
}
