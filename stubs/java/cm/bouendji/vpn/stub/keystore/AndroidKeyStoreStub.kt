// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory
// key store with what DeviceKeys and SecureStore call (EC P-256 key pairs made from a
// KeyGenParameterSpec with a certificate carrying the public key, AES keys for GCM). Keys are
// ordinary software keys held in memory; signing, ECDH and AES-GCM run on the JVM's own providers.
package cm.bouendji.vpn.stub.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The provider; [reset] forgets every key (a fresh device). */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in AndroidKeyStore") {

    /**
     * Only EC key pairs and AES keys are offered here, while the real AndroidKeyStore provider
     * also makes RSA and HMAC keys.
     */
    init {
        putService(service("KeyStore", NAME) { StubKeyStore() })
        putService(service("KeyPairGenerator", "EC") { StubKeyPairGenerator() })
        putService(service("KeyGenerator", "AES") { StubKeyGenerator() })
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        object : Service(this, type, algorithm, "${javaClass.name}.$type.$algorithm", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Alias to a private key with its certificate, or to a secret key. */
        internal val entries = ConcurrentHashMap<String, KeyStore.Entry>()

        fun reset() = entries.clear()
    }
}

/** Certificate that only carries the public key of its entry. */
private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey(): PublicKey = key
    /**
     * This gives the bare encoded public key, while a real keystore entry carries a self-signed
     * X.509 certificate whose encoding is its DER form.
     */
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
}

private class StubKeyStore : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreProvider.entries

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineSize(): Int = entries.size
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        entries[alias]

    override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
        is KeyStore.PrivateKeyEntry -> e.privateKey
        is KeyStore.SecretKeyEntry -> e.secretKey
        else -> null
    }

    override fun engineGetCertificate(alias: String): Certificate? =
        (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificate

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain

    /**
     * Key import is refused here, which the real AndroidKeyStore allows.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
}

private class StubKeyPairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("KeyGenParameterSpec requis")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec requis")
    }

    override fun generateKeyPair(): KeyPair {
        val spec = spec ?: throw IllegalStateException("non initialisé")
        val gen = KeyPairGenerator.getInstance("EC") // a software provider: this one is registered last
        // Only the spec's curve parameters are used here, and its key size, purposes and
        // user-authentication settings are ignored; the private key is a software key that exposes
        // its encoding, unlike a real keystore key.
        gen.initialize(spec.algorithmParameterSpec)
        val pair = gen.generateKeyPair()
        AndroidKeyStoreProvider.entries[spec.keystoreAlias] =
            KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
        return pair
    }
}

private class StubKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec requis")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec requis")

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec requis")
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("non initialisé")
        val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also(random::nextBytes)
        // The key's bytes stay readable and a GCM cipher accepts an IV chosen by the caller, while
        // the real store hides the key bytes and by default refuses a caller-chosen IV for
        // encryption.
        val key = SecretKeySpec(bytes, "AES")
        AndroidKeyStoreProvider.entries[spec.keystoreAlias] = KeyStore.SecretKeyEntry(key)
        return key
    }
}
