package cm.bouendji.vpn.offline

import android.os.Build
import android.util.Base64
import cm.bouendji.vpn.config.BundlePayload
import cm.bouendji.vpn.config.SingBoxConfig
import cm.bouendji.vpn.config.parseInstant
import cm.bouendji.vpn.crypto.DeviceEnvelope
import cm.bouendji.vpn.crypto.DeviceKeys
import cm.bouendji.vpn.crypto.SecureStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant

/**
 * Import et déchiffrement d'un bundle hors-ligne.
 *
 * Format :
 *
 * ```
 * { v, bundleId, deviceId, issuedAt, notAfter, revision, envelope{version,…}, sig }
 * ```
 *
 * ## Ordre des vérifications
 *
 *  1. version du conteneur, appareil destinataire, date de validité ;
 *  2. **[bundleId]** : anti-rejeu. Un fichier déjà consommé est refusé ;
 *  3. **[sig]** : signature Ed25519 vérifiée contre la clé épinglée ;
 *  4. **[envelope]** : déchiffrement avec les clés de l'appareil.
 *
 * La signature ne couvre pas le `digest` interne de l'enveloppe.
 *
 * Sans clé de vérification, ou sans Ed25519 sur la plateforme, l'import est
 * refusé. Le bundle n'est marqué consommé qu'une fois signature, déchiffrement
 * et filtrage réussis.
 */
class OfflineBundle(
    private val keys: DeviceKeys,
    private val store: SecureStore,
    private val vault: ConfigVault,

    /** Identifiant de l'appareil s'il est enrôlé, sinon null. */
    private val deviceIdProvider: () -> String?,

    /**
     * Clé publique Ed25519 (base64 SPKI) servant à vérifier les signatures, ou
     * blanc si aucune n'est connue.
     */
    private val pinnedKeyB64: String = "MCowBQYDK2VwAyEADpJiokJbnFPbgtdSPuweH+T6TpmP9TnY0i2lruG7KtQ=",
    private val clock: () -> Long = System::currentTimeMillis,
) {

    sealed interface Import {
        data class Accepted(
            val bundleId: String,

            /** Configurations réellement utilisables (non expirées localement). */
            val payload: BundlePayload,

            /** Entrées jetées car déjà expirées au moment de l'import. */
            val droppedExpired: Int,
        ) : Import

        data class Refused(val reason: Reason, val message: String) : Import
    }

    enum class Reason {
        TOO_LARGE,
        MALFORMED,
        UNSUPPORTED_VERSION,
        UNSUPPORTED_DEVICE,
        NOT_ENROLLED,
        WRONG_DEVICE,
        EXPIRED,
        ALREADY_CONSUMED,
        SIGNATURE_UNAVAILABLE,
        SIGNATURE_INVALID,
        DECRYPT_FAILED,
        NOTHING_USABLE,
        WRITE_FAILED,
    }

    fun import(bytes: ByteArray): Import {
        // The size is checked before any decoding, so an oversized file is never turned into a
        // string. A file of exactly MAX_BYTES (262 144 bytes) is still accepted.
        if (bytes.isEmpty()) return refuse(Reason.MALFORMED, "Fichier vide.")
        if (bytes.size > MAX_BYTES) {
            return refuse(Reason.TOO_LARGE, "Fichier trop volumineux pour un bundle.")
        }

        val container = try {
            JSON.decodeFromString(Container.serializer(), bytes.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return refuse(Reason.MALFORMED, "Ce fichier n'est pas un bundle lisible.")
        }

        // Only container version 1 is understood. Any other value is refused before the device,
        // date or signature are looked at.
        if (container.v != 1) {
            return refuse(
                Reason.UNSUPPORTED_VERSION,
                "Version de bundle non prise en charge (${container.v}).",
            )
        }

        val deviceId = deviceIdProvider()
            ?: return refuse(
                Reason.NOT_ENROLLED,
                "Cet appareil n'est pas enrôlé : un bundle hors-ligne se demande " +
                    "depuis le dashboard pour un appareil connu.",
            )
        // This is an exact string comparison with the enrolled id, with no trimming or case
        // folding.
        if (container.deviceId != deviceId) {
            return refuse(Reason.WRONG_DEVICE, "Ce bundle a été émis pour un autre appareil.")
        }

        val notAfter = runCatching { Instant.parse(container.notAfter).toEpochMilli() }.getOrNull()
            ?: return refuse(Reason.MALFORMED, "Date de validité illisible.")
        // A notAfter equal to the current time already counts as expired.
        if (notAfter <= clock()) {
            return refuse(Reason.EXPIRED, "Ce bundle a expiré le ${container.notAfter}.")
        }

        // The replay check runs before the signature check. A reused id is refused even when the
        // rest of the file has been altered.
        if (container.bundleId in consumedIds()) {
            return refuse(Reason.ALREADY_CONSUMED, "Ce bundle a déjà été utilisé sur cet appareil.")
        }

        // Signature.
        if (pinnedKeyB64.isBlank()) {
            return refuse(
                Reason.SIGNATURE_UNAVAILABLE,
                "Aucune clé de vérification n'est intégrée à ce build : import refusé.",
            )
        }
        if (!ed25519Available()) {
            return refuse(
                Reason.SIGNATURE_UNAVAILABLE,
                "La vérification Ed25519 n'est pas disponible sur cet appareil " +
                    "(Android ${Build.VERSION.SDK_INT}).",
            )
        }
        // Any change to the signed fields or to the envelope strings changes the message, so the
        // signature check fails.
        if (!verifyEd25519(pinnedKeyB64, signedMessage(container), container.sig)) {
            return refuse(
                Reason.SIGNATURE_INVALID,
                "Signature invalide : ce fichier n'a pas été émis par le service.",
            )
        }

        // Déchiffrement ; le clair est effacé une fois décodé.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // This check is reached only after the signature passes. A genuine bundle on Android
            // below 12 is therefore reported as unsupported, not invalid.
            return refuse(
                Reason.UNSUPPORTED_DEVICE,
                "Le déchiffrement d'un bundle exige Android 12 ou plus récent.",
            )
        }

        val plain = try {
            DeviceEnvelope.open(
                keys = keys,
                deviceId = deviceId,
                revision = container.revision,
                ephemeralKeyB64 = container.envelope.ephemeralKey,
                saltB64 = container.envelope.salt,
                ivB64 = container.envelope.iv,
                ciphertextB64 = container.envelope.ciphertext,
                tagB64 = container.envelope.tag,
                digestB64 = container.envelope.digest,
            )
        } catch (error: Exception) {
            // The exception message is shown as is whenever it exists. The fallback text is used
            // only when the message is null.
            return refuse(Reason.DECRYPT_FAILED, error.message ?: "Impossible de déchiffrer ce bundle.")
        }

        val payload = try {
            decodePayload(plain)
        } catch (e: Exception) {
            return refuse(Reason.MALFORMED, "Le contenu déchiffré n'est pas une liste de configurations.")
        } finally {
            // The plaintext is wiped even when decoding throws.
            plain.fill(0)
        }

        // Les configurations déjà expirées sont écartées.
        val now = clock()
        // A missing or unreadable expiresAt becomes 0, so that entry is dropped and counted in
        // droppedExpired.
        val usable = payload.configs.filter { (parseInstant(it.expiresAt) ?: 0L) > now }
        if (usable.isEmpty()) {
            return refuse(Reason.NOTHING_USABLE, "Toutes les configurations de ce bundle sont déjà expirées.")
        }

        // Le bundle n'est marqué consommé qu'après signature, déchiffrement et filtrage.
        val consumedBefore = store.getString(KEY_CONSUMED)
        if (!markConsumed(container.bundleId)) {
            return refuse(Reason.WRITE_FAILED, "Impossible d'enregistrer la consommation du bundle.")
        }

        // Only the config list is filtered. Revision and dates come unchanged from the decrypted
        // payload.
        val accepted = BundlePayload(payload.revision, payload.issuedAt, payload.expiresAt, usable)
        if (!vault.save(accepted)) {
            // The consumed mark is taken back, so the same genuine file can be imported again.
            if (consumedBefore == null) store.remove(KEY_CONSUMED) else store.putString(KEY_CONSUMED, consumedBefore)
            return refuse(Reason.WRITE_FAILED, "Impossible d'enregistrer les configurations.")
        }

        // Example: 5 configs with 2 expired gives droppedExpired = 2 and 3 saved configs.
        return Import.Accepted(
            bundleId = container.bundleId,
            payload = accepted,
            droppedExpired = payload.configs.size - usable.size,
        )
    }

    /** Vrai si la plateforme sait vérifier une signature Ed25519. */
    fun ed25519Available(): Boolean = runCatching { KeyFactory.getInstance("Ed25519") }.isSuccess

    /**
     * Message signé = préface et sept champs joints par `\n`, le dernier étant
     * l'empreinte SHA-256 des champs de l'enveloppe joints par `|`.
     */
    private fun signedMessage(container: Container): ByteArray {
        val envelopeDigest = sha256Hex(
            listOf(
                container.envelope.ephemeralKey,
                container.envelope.salt,
                container.envelope.iv,
                container.envelope.ciphertext,
                container.envelope.tag,
            )
                .joinToString("|")
                .toByteArray(Charsets.UTF_8),
        )

        // The message is eight lines: the prefix, then seven fields. With v = 1 it starts
        // "vpn-offline-v1\n1\n". Reordering or reformatting any line breaks the signatures of
        // already issued bundles.
        return listOf(
            PREFIX,
            container.v.toString(),
            container.bundleId,
            container.deviceId,
            container.issuedAt,
            container.notAfter,
            container.revision.toString(),
            envelopeDigest,
        )
            .joinToString("\n")
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Any failure returns false, and the caller reports SIGNATURE_INVALID. This covers bad base64,
     * a key that cannot be parsed, or a wrong signature length.
     */
    private fun verifyEd25519(publicKeyB64: String, message: ByteArray, signatureB64: String): Boolean = runCatching {
        val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(
            X509EncodedKeySpec(Base64.decode(publicKeyB64, Base64.DEFAULT)),
        )
        Signature.getInstance("Ed25519").run {
            initVerify(publicKey)
            update(message)
            verify(Base64.decode(signatureB64, Base64.DEFAULT))
        }
    }.getOrDefault(false)

    /**
     * Each byte becomes two lowercase hex digits, and a negative byte formats unsigned (-1 gives
     * "ff"). The result is always 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // --- Ids déjà consommés ---

    private fun consumedIds(): List<String> {
        // With no stored list, or an unreadable one, nothing is treated as already consumed.
        val raw = store.getString(KEY_CONSUMED) ?: return emptyList()
        return runCatching { JSON.decodeFromString(ConsumedList.serializer(), raw).ids }
            .getOrDefault(emptyList())
    }

    private fun markConsumed(bundleId: String): Boolean {
        // Borné aux derniers identifiants consommés.
        val next = (consumedIds() + bundleId).takeLast(MAX_CONSUMED_IDS)
        val encoded = JSON.encodeToString(ConsumedList.serializer(), ConsumedList(next))
        return store.putString(KEY_CONSUMED, encoded)
    }

    // --- Contenu déchiffré ---

    private fun decodePayload(plain: ByteArray): BundlePayload {
        val text = String(plain, Charsets.UTF_8)
        return SingBoxConfig.BUNDLE_JSON.decodeFromString(BundlePayload.serializer(), text)
    }

    private fun refuse(reason: Reason, message: String): Import = Import.Refused(reason, message)

    /**
     * Lecture non destructive, pour afficher un aperçu avant confirmation.
     */
    fun peek(bytes: ByteArray): Import? {
        // Empty and oversized files both map to MALFORMED here, not TOO_LARGE.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) {
            return refuse(Reason.MALFORMED, "Fichier vide ou trop gros.")
        }
        val container = runCatching {
            JSON.decodeFromString(Container.serializer(), bytes.toString(Charsets.UTF_8))
        }.getOrNull() ?: return refuse(Reason.MALFORMED, "Ce fichier n'est pas un bundle lisible.")

        val notAfter = runCatching { Instant.parse(container.notAfter).toEpochMilli() }.getOrNull()
            ?: return refuse(Reason.MALFORMED, "Date de validité illisible.")
        if (notAfter <= clock()) return refuse(Reason.EXPIRED, "Ce bundle a expiré.")
        if (container.bundleId in consumedIds()) {
            return refuse(Reason.ALREADY_CONSUMED, "Ce bundle a déjà été utilisé.")
        }
        // A null result only means the checks above passed. Device, signature and decryption are
        // not checked by peek.
        return null // rien à signaler
    }

    companion object {
        private const val KEY_CONSUMED = "offline.consumed"

        /** Garde-fou avant tout parsing : évite de charger un fichier énorme. */
        const val MAX_BYTES = 256 * 1024

        /** Préface du message signé. */
        private const val PREFIX = "vpn-offline-v1"

        private const val MAX_CONSUMED_IDS = 32

        private val JSON = Json {
            // An unknown field in the container or envelope makes the file MALFORMED.
            ignoreUnknownKeys = false
            explicitNulls = false
            encodeDefaults = false
        }
    }

    /** Conteneur du fichier de bundle. */
    @Serializable
    private data class Container(
        val v: Int,
        val bundleId: String,
        val deviceId: String,
        val issuedAt: String,
        val notAfter: String,
        val revision: Long = 0,
        val envelope: Envelope,
        val sig: String,
    )

    @Serializable
    private data class Envelope(
        val version: Int,
        val ephemeralKey: String,
        val salt: String,
        val iv: String,
        val ciphertext: String,
        val tag: String,
        val digest: String? = null,
    )

    @Serializable
    private data class ConsumedList(val ids: List<String> = emptyList())
}
