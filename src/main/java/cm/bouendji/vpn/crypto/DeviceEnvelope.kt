package cm.bouendji.vpn.crypto

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Déchiffre une enveloppe `{ ephemeralKey, salt, iv, ciphertext, tag, digest? }` destinée à cet appareil.
 *
 * Contrat :
 *   sharedSecret = ECDH(clé d'accord du Keystore, ephemeralKey)
 *   key          = HKDF-SHA-256(sharedSecret, salt, info = "vpn-bundle-v1|<deviceId>|<revision>", 32)
 *   clear        = AES-256-GCM-Decrypt(key, iv, ciphertext || tag)
 *
 * Le `info` relie la clé dérivée à l'appareil ET à la révision : rejouer une enveloppe capturée sur
 * une autre révision (ou un autre appareil) fait échouer le déchiffrement (tag invalide).
 *
 * On lit aussi `digest` si présent et on vérifie que `sha256(clair)` correspond, en plus du tag GCM.
 *
 * `sharedSecret` n'est vivant qu'à l'intérieur de [open]. Les octets déchiffrés sont retournés bruts ;
 * le parsing est fait par l'appelant.
 */
object DeviceEnvelope {
  /** Préfixe de `info`. */
  const val INFO_PREFIX = "vpn-bundle-v1"

  /**
   * Example: deviceId "abc" and revision 7 give the UTF-8 bytes of "vpn-bundle-v1|abc|7". A change
   * to either field gives a different derived key.
   */
  fun info(deviceId: String, revision: Long): ByteArray =
    "$INFO_PREFIX|$deviceId|$revision".toByteArray(Charsets.UTF_8)

  fun open(
    keys: DeviceKeys,
    deviceId: String,
    revision: Long,
    ephemeralKeyB64: String,
    saltB64: String,
    ivB64: String,
    ciphertextB64: String,
    tagB64: String,
    digestB64: String?,
  ): ByteArray {
    val ephemeralKey = decodeStrict(ephemeralKeyB64, "ephemeralKey")
    val salt = decodeStrict(saltB64, "salt")
    val iv = decodeStrict(ivB64, "iv")
    val ciphertext = decodeStrict(ciphertextB64, "ciphertext")
    val tag = decodeStrict(tagB64, "tag")
    // Lengths are checked before the key agreement, so a malformed envelope is rejected before the
    // Keystore key is used. The 12-byte IV and 16-byte tag match GCMParameterSpec(128, iv) below.
    if (iv.size != 12) throw OpenException("IV de ${iv.size} octets : 12 attendus.")
    if (tag.size != 16) throw OpenException("Tag de ${tag.size} octets : 16 attendus.")

    val info = info(deviceId, revision)

    val sharedSecret = keys.agreementSecret(ephemeralKey)
    val key = try {
      // These bytes are the HKDF info, not GCM associated data. A wrong device or revision changes
      // the key, so the tag check fails.
      Hkdf.sha256(sharedSecret, salt, info, 32)
    } finally {
      sharedSecret.fill(0)
    }

    // GCM côté JCE attend ciphertext || tag concaténés.
    val combined = ciphertext + tag
    val plaintext = try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
      cipher.doFinal(combined)
    } catch (e: Exception) {
      // Tag invalide : clé incorrecte, IV/ciphertext/salt altéré, info (appareil/révision) rejoué, ou
      // enveloppe transplantée d'un autre appareil.
      throw OpenException("Déchiffrement refusé : clé, révision ou appareil ne correspondent pas.", e)
    } finally {
      // The derived key is zeroed whether decryption succeeds or throws.
      key.fill(0)
    }

    // A null digest skips this check. On a mismatch the plaintext is zeroed before throwing, so
    // the rejected bytes do not stay readable in the array.
    if (digestB64 != null) {
      val expectedDigest = decodeStrict(digestB64, "digest")
      val actualDigest = MessageDigest.getInstance("SHA-256").digest(plaintext)
      if (!MessageDigest.isEqual(expectedDigest, actualDigest)) {
        plaintext.fill(0)
        throw OpenException("Empreinte du clair différente de celle annoncée.")
      }
    }
    return plaintext
  }

  private fun decodeStrict(value: String, field: String): ByteArray =
    try {
      Base64.decode(value, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
      throw OpenException("Champ $field : base64 invalide.", e)
    }

  class OpenException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
