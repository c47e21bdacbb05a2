package cm.bouendji.vpn.net

/** En-tete portant le jeton d'appareil. */
const val HEADER_DEVICE_TOKEN = "X-Device-Token"

/** En-tete identifiant l'application. */
const val HEADER_APP_ID = "X-App-Id"
