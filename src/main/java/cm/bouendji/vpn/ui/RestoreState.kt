package cm.bouendji.vpn.ui

internal suspend fun AppController.restoreState(): Pair<Boolean, Boolean> {
    // A missing or unknown appearance name falls back to AUTO.
    setAppearance(
        runCatching { Appearance.valueOf(store.getString("ui.appearance") ?: "AUTO") }
            .getOrDefault(Appearance.AUTO),
    )
    setReduceMotion(store.getString("ui.reduceMotion") == "1")
    setAutoConnect(store.getString("ui.autoConnect") == "1")
    // DNS protection defaults to on; only an explicit "0" turns it off.
    setDnsProtection(store.getString("vpn.dnsProtection") != "0")
    setFavorites(
        (store.getString("ui.favorites") ?: "")
            .split(',')
            .filter(String::isNotBlank)
            .toSet(),
    )
    setPreferredServer(store.getString("vpn.preferredServer") ?: "auto")
    // Second value is false when the session check throws.
    return Pair(
        store.getString("ui.onboarded") == "1",
        runCatching { container.api.hasSession() }.getOrDefault(false),
    )
}
