/*
 * Checks the device-proof protocol and error parsing: the canonical string DeviceProof signs, the
 * signature DeviceAuth produces, the server-clock skew, enrolment, and how RawResponse turns
 * bodies into ApiException. DeviceKeys live in the keystore provider installed once per class and
 * reset before each test, so each test starts from a fresh signing key alone.
 */
package cm.bouendji.vpn.net

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.crypto.DeviceKeys
import cm.bouendji.vpn.crypto.SecureStore
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.stub.keystore.AndroidKeyStoreProvider
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import okhttp3.Headers
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** Preuve d'appareil, horloge serveur, enrôlement et réponses d'erreur de l'API. */
@RunWith(AndroidJUnit4::class)
class ProtocolRulesTest {
    private val keys = DeviceKeys()
    /**
     * Lazy, so the application context is read only once the Robolectric runner has set it up.
     */
    private val auth by lazy { DeviceAuth(keys, SecureStore(ApplicationProvider.getApplicationContext())) }
    private val b64 = Base64.getDecoder()

    @Before
    fun freshDevice() {
        AndroidKeyStoreProvider.reset()
        // Only the signing key is created; the enrolment test depends on the agreement key being
        // absent until it makes one.
        keys.ensureSigningKey()
    }

    @Test
    fun canonicalStringIsFiveLinesWithUppercaseMethodAndBodyHash() {
        // Five lines joined by newline: the method uppercased ("post" becomes "POST"), the path,
        // the body's hash in hex, the timestamp and the nonce.
        assertEquals("POST\n/v1/devices\nba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\n1700000000000\nn0nce",
            DeviceProof.canonical("post", "/v1/devices", "abc", "1700000000000", "n0nce"))
    }

    @Test
    fun canonicalRefusesARelativePathOrAQuery() {
        // The path must start with a slash and carry no query; each case throws
        // IllegalArgumentException.
        listOf("v1/me", "/v1/me?x=1").forEach { assertThrows(IllegalArgumentException::class.java) { DeviceProof.canonical("GET", it, "", "1", "n") } }
    }

    @Test
    fun proofSignatureVerifiesWithTheSigningPublicKey() {
        val proof = auth.proof("PUT", "/v1/devices/me", "{\"a\":1}")
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            // Rebuilds the public key from its base64 SPKI form and the canonical string from the
            // proof's own timestamp and nonce.
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64.decode(keys.signingPublicKeySpkiB64()))))
            update(DeviceProof.canonical("PUT", "/v1/devices/me", "{\"a\":1}", proof.timestamp, proof.nonce).toByteArray())
        }
        assertTrue(verifier.verify(b64.decode(proof.signature)))
    }

    @Test
    fun serverClockSkewShiftsProofTimestampsAndAnUnreadableTimeIsIgnored() {
        fun skewMs() = auth.proof("GET", "/v1/me", "").timestamp.toLong() - System.currentTimeMillis()
        // With the server an hour ahead, the skew must fall between 3,590,000 and 3,600,000 ms,
        // leaving ten seconds for run time.
        auth.syncClock(Instant.now().plusSeconds(3600).toString())
        assertTrue(skewMs() in 3_590_000L..3_600_000L)
        // An unparsable time leaves the previous skew in place.
        auth.syncClock("pas une date")
        assertTrue(skewMs() in 3_590_000L..3_600_000L)
    }

    @Test
    fun enrolledNeedsTokenAndBothKeysAndForgettingKeepsTheKeys() {
        auth.rememberDevice("dev-1", "jeton")
        // A stored token alone does not enrol; the agreement key is also needed.
        assertFalse(auth.isEnrolled)
        keys.ensureAgreementKey()
        assertTrue(auth.isEnrolled)
        auth.forgetDevice()
        // Forgetting the device drops the enrolment but keeps the key identity.
        assertTrue(!auth.isEnrolled && keys.hasIdentity())
    }

    @Test
    fun errorEnvelopeBecomesApiExceptionWithItsFields() {
        val body = """{"error":{"code":"SUBSCRIPTION_REQUIRED","message":"Abonnement requis.","details":{"plan":"mois"},"retryAfter":30}}"""
        val response = RawResponse(402, body, Headers.headersOf())
        val e = response.toException()
        assertEquals(listOf(402, "SUBSCRIPTION_REQUIRED", "Abonnement requis.", mapOf("plan" to "mois"), 30),
            listOf(e.status, e.code, e.message, e.details, e.retryAfterSeconds))
        // A 402 with this code sets needsSubscription and not isDeviceRevoked.
        assertTrue(e.needsSubscription && !e.isDeviceRevoked)
        assertEquals("SUBSCRIPTION_REQUIRED", response.errorCode())
    }

    @Test
    fun bodyWithoutEnvelopeFallsBackOnTheStatus() {
        fun raw(status: Int) = RawResponse(status, "<html>Bad Gateway</html>", Headers.headersOf())
        // With no error envelope the code depends on the status: 500 gives INTERNAL, 499 gives
        // VALIDATION_FAILED; the message names the status and errorCode is null.
        assertEquals(listOf("INTERNAL", "VALIDATION_FAILED"), listOf(raw(500).toException().code, raw(499).toException().code))
        assertEquals("Réponse inattendue du serveur (HTTP 500).", raw(500).toException().message)
        assertNull(raw(500).errorCode())
    }

    companion object {
        /**
         * Installs the keystore provider before any key is made in this class.
         */
        @JvmStatic @BeforeClass fun installKeyStore() = AppHost.installKeyStore()
    }
}
