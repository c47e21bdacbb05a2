package cm.bouendji.vpn.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

/**
 * Clés d'appareil dans le Keystore Android : la clé privée n'est jamais exportée.
 *
 * Deux clés distinctes, chacune pour son usage (jamais réutilisée) :
 *   - `vpn-sign`  : ECDSA P-256 — signatures envoyées au serveur.
 *   - `vpn-agree` : ECDH  P-256 — dérive le secret partagé qui ouvre l'enveloppe de config.
 *
 * `setUserAuthenticationRequired(false)` : les clés s'utilisent sans authentification de
 * l'utilisateur ; elles restent non exportables.
 */
class DeviceKeys(
  private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) },
) {

  /** Génère `vpn-sign` si absente. Retourne vrai si la clé existe. */
  fun ensureSigningKey(): Boolean {
    // An existing key is never regenerated, so repeated calls keep the same public key.
    if (keyStore.containsAlias(ALIAS_SIGN)) return true

    val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
    val spec = KeyGenParameterSpec.Builder(
      ALIAS_SIGN,
      KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(false)
      .build()
    gen.initialize(spec)
    gen.generateKeyPair()
    // The result comes from the Keystore after generation rather than being assumed from
    // generateKeyPair.
    return keyStore.containsAlias(ALIAS_SIGN)
  }

  /** Génère `vpn-agree` si absente. Même remarque d'authentification que la clé de signature. */
  fun ensureAgreementKey(): Boolean {
    if (keyStore.containsAlias(ALIAS_AGREE)) return true

    val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
    // PURPOSE_AGREE_KEY exists only from API 31. See supportsAgreement().
    val spec = KeyGenParameterSpec.Builder(ALIAS_AGREE, KeyProperties.PURPOSE_AGREE_KEY)
      .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
      .setUserAuthenticationRequired(false)
      .build()
    gen.initialize(spec)
    gen.generateKeyPair()
    return keyStore.containsAlias(ALIAS_AGREE)
  }

  // True only when both keys exist. One key alone does not count as an identity.
  fun hasIdentity(): Boolean =
    keyStore.containsAlias(ALIAS_SIGN) && keyStore.containsAlias(ALIAS_AGREE)

  /** Supprime les deux clés, en ignorant les échecs. */
  fun deleteAll() {
    // Each alias is deleted on its own, so a failure on one still lets the other be removed.
    listOf(ALIAS_SIGN, ALIAS_AGREE).forEach { alias ->
      runCatching { keyStore.deleteEntry(alias) }
    }
  }

  /** SPKI (clé publique X.509), base64 standard sans retour à la ligne. */
  fun signingPublicKeySpkiB64(): String = publicKeySpkiB64(ALIAS_SIGN)

  /** SPKI de la clé d'accord, base64 standard sans retour à la ligne. */
  fun agreementPublicKeySpkiB64(): String = publicKeySpkiB64(ALIAS_AGREE)

  private fun publicKeySpkiB64(alias: String): String {
    val cert = keyStore.getCertificate(alias)
      ?: throw IllegalStateException("alias Keystore absent : $alias")
    // The Keystore exposes the public key through the entry's certificate. encoded gives the X.509
    // SubjectPublicKeyInfo DER.
    return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
  }

  /**
   * Signe `message` (UTF-8) avec `vpn-sign`. Retourne la signature telle que produite par
   * `SHA256withECDSA` (DER), en base64 standard sans retour à la ligne.
   */
  fun signUtf8(message: String): String =
    Base64.encodeToString(signBytes(message.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

  private fun signBytes(message: ByteArray): ByteArray {
    // The key is fetched on every call. A missing or non-private entry becomes
    // IllegalStateException.
    val priv = keyStore.getKey(ALIAS_SIGN, null) as? PrivateKey
      ?: throw IllegalStateException("clé de signature absente : $ALIAS_SIGN")
    val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
    sig.initSign(priv)
    sig.update(message)
    return sig.sign()
  }

  /**
   * ECDH : secret partagé entre `vpn-agree` et la clé éphémère publique du serveur.
   *
   * [peerSpkiDer] est le SPKI DER binaire de la clé éphémère. Le champ `ephemeralKey` de
   * l'enveloppe est encodé en base64, puis doit être décodé AVANT cet appel.
   * Le secret NE DOIT PAS être loggé ni persisté : [DeviceEnvelope] le dérive via HKDF
   * puis l'efface dans son `finally`.
   */
  fun agreementSecret(peerSpkiDer: ByteArray): ByteArray {
    val myPriv = keyStore.getKey(ALIAS_AGREE, null) as? PrivateKey
      ?: throw IllegalStateException("clé d'accord absente : $ALIAS_AGREE")
    // generatePublic throws InvalidKeySpecException when the bytes are not a valid EC SPKI.
    val peerPub = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC)
      .generatePublic(X509EncodedKeySpec(peerSpkiDer))
    val ka = KeyAgreement.getInstance("ECDH")
    ka.init(myPriv)
    // Two-party ECDH has a single phase, and true marks it as the last one.
    ka.doPhase(peerPub, true)
    // For P-256 the raw secret is 32 bytes, the x coordinate of the shared point.
    return ka.generateSecret()
  }

  companion object {
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
    const val ALIAS_SIGN = "vpn-sign"
    const val ALIAS_AGREE = "vpn-agree"
    /**
     * secp256r1 is P-256, used for both the signing key and the agreement key.
     */
    private const val CURVE = "secp256r1"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    /** L'accord de clés du Keystore n'est pas disponible avant Android 12 (API 31). */
    fun supportsAgreement(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  }
}
