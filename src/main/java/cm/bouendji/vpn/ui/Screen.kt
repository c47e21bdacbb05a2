package cm.bouendji.vpn.ui

/** Les écrans de la maquette. */
enum class Screen {
    /**
     * Reordering these entries changes each screen's ordinal value.
     */
    SPLASH, ONBOARDING, AUTH, VPN_AUTH,
    HOME, SERVERS, PLANS, ORDER, ORDER_DONE, PROFILE,
    SETTINGS, SUBSCRIPTION, DEVICES, INVITE, HELP,
    PAYMENT_VERIFY, CHANGELOG, REFERRAL_TERMS,
}
