// Stand-in for the VPN service's API server (TLS part): its own self-signed certificate for the
// API host, kept in a key store file, and a trust store file with that certificate for the JVM
// setting javax.net.ssl.trustStore. Made once, reused while valid.
package cm.bouendji.vpn.stub.api

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.tls.HeldCertificate

internal object ApiTls {
    private const val ALIAS = "api"

    /** TLS context serving [host]'s certificate; writes the key and trust stores first if needed. */
    fun serverContext(host: String, dir: File, password: String): SSLContext {
        val pass = password.toCharArray()
        val keyFile = File(dir, "server.p12")
        val trustFile = File(dir, ApiServer.TRUST_STORE_FILE)
        var keys = runCatching { load(keyFile, pass) }.getOrNull()
        val cert = keys?.getCertificate(ALIAS) as? X509Certificate
        if (cert == null || cert.notAfter.before(Date()) || !trustFile.isFile) {
            dir.mkdirs()
            val held = HeldCertificate.Builder()
                .commonName(host)
                .addSubjectAlternativeName(host)
                .duration(3650, TimeUnit.DAYS)
                .build()
            keys = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry(ALIAS, held.keyPair.private, pass, arrayOf(held.certificate))
            }
            keyFile.outputStream().use { keys.store(it, pass) }
            val trust = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry(ALIAS, held.certificate)
            }
            trustFile.outputStream().use { trust.store(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // The JDK's own TLS engine, whichever provider a test host puts first.
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    }

    private fun load(file: File, pass: CharArray): KeyStore =
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
}
