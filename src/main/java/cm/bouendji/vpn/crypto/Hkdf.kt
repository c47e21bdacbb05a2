package cm.bouendji.vpn.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * HKDF-SHA-256, RFC 5869 (extract puis expand), construit au-dessus de `javax.crypto.Mac`.
 */
object Hkdf {
  private const val HASH_LEN = 32 // octets de sortie HMAC-SHA-256
  private const val ALGORITHM = "HmacSHA256"

  /**
   * Dérive exactement [length] octets depuis [ikm] / [salt] / [info]. `salt` peut être vide : on le
   * remplace alors par HASH_LEN octets zéro comme prescrit par la RFC 5869 §2.2.
   */
  fun sha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
    require(length > 0) { "hkdf: longueur nulle" }
    // The counter is one byte, so output is capped at 255 blocks: 255 * 32 = 8160 bytes.
    require(length <= 255 * HASH_LEN) { "hkdf: longueur trop grande" }
    val realSalt = if (salt.isEmpty()) ByteArray(HASH_LEN) else salt

    // PRK = HMAC-SHA-256(salt, ikm)
    val mac = Mac.getInstance(ALGORITHM)
    mac.init(SecretKeySpec(realSalt, ALGORITHM))
    val prk = mac.doFinal(ikm)

    // OKM = T(1) || T(2) || ...
    mac.init(SecretKeySpec(prk, ALGORITHM))
    val out = ByteArray(length)
    var written = 0
    // T(0) is empty, so T(1) = HMAC(PRK, info || 0x01).
    var previous = ByteArray(0)
    var counter = 1
    while (written < length) {
      mac.reset()
      mac.update(previous)
      mac.update(info)
      // The counter starts at 1 and always fits a byte because of the length cap above.
      mac.update(counter.toByte())
      val t = mac.doFinal()
      // Example: length 32 takes T(1) whole. Length 40 takes T(1) plus the first 8 bytes of T(2).
      val copy = min(t.size, length - written)
      System.arraycopy(t, 0, out, written, copy)
      written += copy
      previous = t
      counter += 1
    }
    // PRK dérive du secret partagé : on l'efface localement par hygiène. Le sharedSecret
    // d'origine est purgé par `DeviceEnvelope.open` après l'appel.
    prk.fill(0)
    return out
  }
}
