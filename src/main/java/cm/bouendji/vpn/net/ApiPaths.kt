/*
 * Holds the request paths that are appended to the client's base URL. Each one starts with / and
 * has no query string, as DeviceProof.canonical requires of any path it signs.
 */
package cm.bouendji.vpn.net

/** Chemins de l'API. */
object ApiPaths {
    const val LOGIN = "/v1/auth/login"
    const val REGISTER = "/v1/auth/register"
    const val LOGOUT = "/v1/auth/logout"
    const val REFRESH = "/v1/auth/refresh"
    const val ENROLL = "/v1/devices/enroll"
    const val CHALLENGES = "/v1/devices/challenges"
    const val ME = "/v1/me"
    const val ME_SUBSCRIPTION = "/v1/me/subscription"
    const val ME_DEVICES = "/v1/me/devices"
    const val ME_DEVICE_ACTIVATE = "/v1/me/devices/current/activate"
    const val ME_REFERRAL = "/v1/me/referral"

    const val ME_STATS = "/v1/me/stats"
    const val TELEMETRY = "/v1/me/telemetry"
    const val BUNDLE = "/v1/configuration-bundles/current"
    const val ORDERS = "/v1/orders"
    const val APPS = "/v1/apps"

    const val OFFLINE_BUNDLES = "/v1/offline-bundles"
}
