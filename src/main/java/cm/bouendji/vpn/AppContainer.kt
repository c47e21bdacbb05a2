package cm.bouendji.vpn

import android.app.Application
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.crypto.DeviceKeys
import cm.bouendji.vpn.crypto.SecureStore
import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.net.DeviceAuth
import cm.bouendji.vpn.offline.ConfigVault
import cm.bouendji.vpn.offline.OfflineBundle
import cm.bouendji.vpn.vpn.LibboxTunnelEngine
import cm.bouendji.vpn.vpn.TunnelEngine

/**
 * Construit et partage les collaborateurs de l'application (composition
 * manuelle). Chaque dépendance est créée une fois ici.
 */
class AppContainer(application: Application) {

    /** Stockage sécurisé partagé par les autres composants. */
    val secureStore: SecureStore = SecureStore(application)

    /**
     * Shared instance: deviceAuth, offlineBundle and api all receive this same object.
     */
    val deviceKeys: DeviceKeys = DeviceKeys()

    /**
     * Properties initialize in declaration order, so deviceAuth and everything after it must stay
     * below deviceKeys and secureStore or they would receive null.
     */
    val deviceAuth: DeviceAuth = DeviceAuth(deviceKeys, secureStore)

    /** Coffre de la dernière config connue. */
    val vault: ConfigVault = ConfigVault(secureStore)

    /** Import hors-ligne de configurations vers le coffre. */
    val offlineBundle: OfflineBundle = OfflineBundle(deviceKeys, secureStore, vault, deviceAuth::deviceId)

    /** Créé paresseusement : la marque n'est validée qu'au premier accès. */
    val api: ApiClient by lazy {
        // Throws IllegalStateException on an invalid brand; Kotlin lazy does not cache the
        // failure, so every later access retries and rethrows.
        BrandTokens.requireValid()
        ApiClient(
            BrandTokens.apiBaseUrl,
            BrandTokens.appId,
            deviceAuth,
            deviceKeys,
            secureStore,
        )
    }

    /** Pont VPN (libbox). */
    val tunnelEngine: TunnelEngine = LibboxTunnelEngine(application)

    /**
     * Vrai si l'accord de clés est supporté, si le moteur VPN est disponible
     * et si la marque est valide.
     */
    val isOperational: Boolean
        get() = DeviceKeys.supportsAgreement() && tunnelEngine.isAvailable && BrandTokens.isValid
}
