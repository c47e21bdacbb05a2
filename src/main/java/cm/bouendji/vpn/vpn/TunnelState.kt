package cm.bouendji.vpn.vpn

/** État du tunnel, publié via [TunnelStateBus]. */
enum class TunnelState {
    /**
     * STOPPED is the initial value held by TunnelStateBus.
     */
    STOPPED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    NO_CONNECTION,
    SUBSCRIPTION_EXPIRED,
    DEVICE_REVOKED,
}
