package cm.bouendji.vpn.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stockage local chiffré pour les secrets de l'appareil, ancré dans le Keystore.
 *
 * Modèle : une clé AES-GCM 256 bits générée dans le Keystore protège les valeurs. Seuls les blobs
 * chiffrés sont écrits dans les préférences ; la clé reste dans le Keystore, donc un blob copié
 * hors de l'appareil d'origine est illisible.
 *
 * Format : base64( iv(12) || ciphertextAvecTag ), avec la clé de préférence en données associées.
 */
class SecureStore(context: Context) {

  /**
   * applicationContext keeps this store from holding on to an Activity.
   */
  private val prefs: SharedPreferences = context.applicationContext
    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  // Sérialise lecture-modification-écriture du fichier de préférences entre les threads.
  private val lock = Any()

  private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  /** Clé AES-GCM du Keystore, créée à la demande. Son matériel n'est JAMAIS exporté. */
  private fun secretKey(): SecretKey {
    (keyStore.getEntry(ALIAS_STORE, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    gen.init(
      KeyGenParameterSpec.Builder(
        ALIAS_STORE,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .setUserAuthenticationRequired(false)
        .build(),
    )
    return gen.generateKey()
  }

  /** Efface tous les secrets stockés (préférences) ET supprime la clé Keystore. */
  fun wipe() {
    synchronized(lock) {
      // commit() synchrone : les préférences sont vidées avant la suppression de la clé Keystore.
      prefs.edit().clear().commit()
      runCatching { keyStore.deleteEntry(ALIAS_STORE) }
    }
  }

  /** Écrit la valeur chiffrée dans les préférences. Retourne vrai si l'écriture a réussi. */
  fun putString(key: String, value: String): Boolean = putBytes(key, value.toByteArray(Charsets.UTF_8))

  fun putBytes(key: String, plain: ByteArray): Boolean = synchronized(lock) {
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // No IV is passed. With randomized encryption required, the Keystore picks a fresh IV and
      // rejects one supplied by the caller. It is read back from cipher.iv.
      cipher.init(Cipher.ENCRYPT_MODE, secretKey())
      // The preference key is bound as AAD, so a blob copied under another key fails the tag
      // check.
      cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
      val ct = cipher.doFinal(plain)
      // Blob layout is a 12-byte IV, then the ciphertext, then a 16-byte tag. A 5-byte value gives
      // 12 + 5 + 16 = 33 bytes before base64.
      val blob = cipher.iv + ct
      // commit() synchrone : au retour, l'état chiffré est réellement sur disque.
      prefs.edit().putString(key, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()
    } catch (_: Exception) {
      // Any exception is thrown before the edit, so the previously stored value is left as it was.
      false
    }
  }

  fun getString(key: String): String? = getBytes(key)?.toString(Charsets.UTF_8)

  fun getBytes(key: String): ByteArray? = synchronized(lock) {
    val encoded = prefs.getString(key, null) ?: return null
    val blob = try {
      Base64.decode(encoded, Base64.DEFAULT)
    } catch (_: IllegalArgumentException) {
      // remove takes the same lock. JVM monitors are reentrant, so calling it here does not block.
      remove(key) // préférence corrompue : on la purge au lieu de crasher
      return null
    }
    // A blob of IV_LENGTH bytes or fewer has no room for ciphertext and is purged like a corrupt
    // one.
    if (blob.size <= IV_LENGTH) {
      remove(key)
      return null
    }
    val iv = blob.copyOfRange(0, IV_LENGTH)
    val ct = blob.copyOfRange(IV_LENGTH, blob.size)
    return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // TAG_BITS must match the 128-bit tag produced on encryption.
      cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, iv))
      cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
      cipher.doFinal(ct)
    } catch (_: Exception) {
      // Déchiffrement impossible (clé Keystore différente ou blob altéré) : on purge, on ne lit pas.
      remove(key)
      null
    }
  }

  /**
   * Reports presence only. The value may still be unreadable and be purged by getBytes.
   */
  fun contains(key: String): Boolean = prefs.contains(key)

  fun remove(key: String) {
    synchronized(lock) { prefs.edit().remove(key).commit() }
  }

  fun removeByPrefix(prefix: String) {
    synchronized(lock) {
      val editor = prefs.edit()
      // All removals go through one editor, so the prefix purge is a single commit.
      prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
      editor.commit()
    }
  }

  companion object {
    private const val ALIAS_STORE = "vpn-store"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val IV_LENGTH = 12
    private const val PREFS = "vpn.secure.v1"
    private const val TAG_BITS = 128
  }
}
