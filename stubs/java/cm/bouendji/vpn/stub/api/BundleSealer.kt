// Stand-in for the VPN service's API server (bundle encryption): seals a configuration bundle for
// one device's agreement key as the app's DeviceEnvelope opens it: ECDH P-256 with a fresh
// ephemeral key, HKDF-SHA-256 (salt, info "vpn-bundle-v1|<deviceId>|<revision>", 32 bytes),
// AES-256-GCM; fields base64, digest = base64 SHA-256 of the clear bytes.
package cm.bouendji.vpn.stub.api

import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object BundleSealer {
    private val random = SecureRandom()
    private val b64 = Base64.getEncoder()

    fun seal(agreementKey: PublicKey, deviceId: String, revision: Long, clear: ByteArray): JsonObject {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val ephemeral = generator.generateKeyPair()
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(ephemeral.private)
        agreement.doPhase(agreementKey, true)
        val salt = ByteArray(32).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val key = hkdf(agreement.generateSecret(), salt, "vpn-bundle-v1|$deviceId|$revision".toByteArray(), 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val sealed = cipher.doFinal(clear)
        return buildJsonObject {
            put("revision", revision)
            put("ephemeralKey", b64.encodeToString(ephemeral.public.encoded))
            put("salt", b64.encodeToString(salt))
            put("iv", b64.encodeToString(iv))
            put("ciphertext", b64.encodeToString(sealed.copyOfRange(0, sealed.size - 16)))
            put("tag", b64.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size)))
            put("digest", b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(clear)))
        }
    }

    /** RFC 5869 extract then expand. */
    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var block = ByteArray(0)
        var counter = 1
        while (out.size() < length) {
            mac.update(block)
            mac.update(info)
            mac.update(counter++.toByte())
            block = mac.doFinal()
            out.write(block)
        }
        return out.toByteArray().copyOf(length)
    }
}
