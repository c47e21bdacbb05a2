package cm.bouendji.vpn.offline

import cm.bouendji.vpn.config.BundlePayload
import cm.bouendji.vpn.crypto.SecureStore
import kotlinx.serialization.json.Json

/**
 * Coffre du lot hors-ligne : le [BundlePayload] est sérialisé en JSON et
 * conservé dans le [SecureStore].
 */
class ConfigVault(private val store: SecureStore) {

    fun save(payload: BundlePayload): Boolean =
        store.putString(KEY_PAYLOAD, JSON.encodeToString(BundlePayload.serializer(), payload))

    /** Le lot enregistré, ou null s'il n'y en a pas ou s'il est illisible. */
    fun read(): BundlePayload? {
        val raw = store.getString(KEY_PAYLOAD) ?: return null
        // A stored value that no longer decodes is treated as absent but is left in the store.
        return runCatching { JSON.decodeFromString(BundlePayload.serializer(), raw) }.getOrNull()
    }

    fun clear() {
        store.remove(KEY_PAYLOAD)
    }

    /** Vrai si aucune configuration n'est mémorisée. */
    fun isEmpty(): Boolean = read()?.configs.isNullOrEmpty()

    companion object {
        private const val KEY_PAYLOAD = "vault.bundle"

        // Unknown keys are skipped so payloads with extra fields still decode; defaults are always
        // written out.
        private val JSON = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }
    }
}
