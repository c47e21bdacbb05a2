package cm.bouendji.vpn.net

import android.util.Base64
import cm.bouendji.vpn.crypto.DeviceKeys
import cm.bouendji.vpn.crypto.SecureStore
import java.security.KeyStoreException
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

/**
 * Identite d'appareil cote client : l'`installationId` (UUID genere une fois),
 * le `deviceToken` et le decalage d'horloge serveur.
 */
class DeviceAuth(
    private val keys: DeviceKeys,
    private val store: SecureStore,
    private val random: SecureRandom = SecureRandom(),
) {
    /** UUID genere une fois puis conserve. */
    fun installationId(): String {
        // The first call generates and stores the ID. Later calls return the stored value, so it
        // stays stable until the store is cleared.
        store.getString(KEY_INSTALLATION_ID)?.let { return it }
        val minted = UUID.randomUUID().toString()
        store.putString(KEY_INSTALLATION_ID, minted)
        return minted
    }

    fun deviceToken(): String? = store.getString(KEY_DEVICE_TOKEN)

    fun deviceId(): String? = store.getString(KEY_DEVICE_ID)

    fun rememberDevice(deviceId: String, deviceToken: String) {
        store.putString(KEY_DEVICE_ID, deviceId)
        store.putString(KEY_DEVICE_TOKEN, deviceToken)
    }

    /**
     * Once the token is removed, isEnrolled turns false even though keys.hasIdentity() may still
     * hold.
     */
    fun forgetDevice() {
        // Efface le token et l'identifiant ; les cles d'appareil sont conservees.
        store.remove(KEY_DEVICE_TOKEN)
        store.remove(KEY_DEVICE_ID)
    }

    /**
     * && short-circuits, so the keystore is only queried when a token exists. The annotation
     * exposes the KeyStoreException to Java callers.
     */
    @get:Throws(KeyStoreException::class)
    val isEnrolled: Boolean get() = deviceToken() != null && keys.hasIdentity()

    /** Enregistre le decalage entre l'horloge serveur et l'horloge locale. */
    fun syncClock(serverTimeIso: String) {
        // parse(String) leve DateTimeParseException ; une date illisible est
        // simplement ignoree.
        val serverMs = runCatching { Instant.parse(serverTimeIso).toEpochMilli() }.getOrNull()
            ?: return
        // Stores server minus local time. For example, server 1_000_500 ms and local 1_000_000 ms
        // give 500, which now() adds back.
        store.putString(KEY_CLOCK_SKEW, (serverMs - System.currentTimeMillis()).toString())
    }

    /**
     * A missing or unparsable skew counts as 0, which means local time is used as is.
     */
    private fun now(): Long =
        System.currentTimeMillis() + (store.getString(KEY_CLOCK_SKEW)?.toLongOrNull() ?: 0L)

    /**
     * Les trois en-tetes de preuve d'une requete. Sans [nonceOverride], un nonce
     * neuf est tire.
     */
    fun proof(
        method: String,
        path: String,
        body: String,
        nonceOverride: String? = null,
    ): ProofHeaders {
        val timestamp = now().toString()
        // The override reuses a given nonce, so the same signature can be recomputed. Otherwise
        // each call draws a fresh one.
        val nonce = nonceOverride ?: newNonce()
        val message = DeviceProof.canonical(method, path, body, timestamp, nonce)
        return ProofHeaders(timestamp, nonce, keys.signUtf8(message))
    }

    /** 128 bits aleatoires en base64url sans remplissage. */
    fun newNonce(): String {
        // 16 bytes encode to 22 base64url characters without padding.
        val buffer = ByteArray(NONCE_BYTES)
        random.nextBytes(buffer)
        return Base64.encodeToString(buffer, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        private const val NONCE_BYTES = 16
        private const val KEY_INSTALLATION_ID = "auth.installationId"
        private const val KEY_DEVICE_TOKEN = "auth.deviceToken"
        private const val KEY_DEVICE_ID = "auth.deviceId"
        private const val KEY_CLOCK_SKEW = "auth.clockSkewMs"
    }
}
