/*
 * Talks JSON over HTTP to the service API and keeps the client-side state those calls depend on.
 * Every public method ends in exchange, which adds the device token and a DeviceAuth proof, sends
 * with the stored session, and turns failure statuses into ApiException. When the server refuses
 * the session or device proof, exchange forgets them before throwing. enroll must succeed before
 * requests carry a device token; login or register store the bearer session that later calls
 * reuse. fetchBundle decrypts the device bundle with DeviceEnvelope and caches its ETag, and all
 * bodies go through the shared JSON instance.
 */
package cm.bouendji.vpn.net

import cm.bouendji.vpn.config.BundlePayload
import cm.bouendji.vpn.crypto.DeviceEnvelope
import cm.bouendji.vpn.crypto.DeviceKeys
import cm.bouendji.vpn.crypto.SecureStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Client de l'API du service : appareil, session, compte, forfaits, commandes,
 * bundle chiffré pour l'appareil et télémétrie.
 *
 * Chaque appel passe par [sendRaw]. Une fois l'appareil enrôlé, chaque requête
 * porte son jeton et la preuve [DeviceAuth.proof] ; la session (jeton porteur)
 * et l'ETag du bundle sont gardés dans le [SecureStore].
 */
class ApiClient(
    val baseUrl: String,
    val appId: String,
    private val deviceAuth: DeviceAuth,
    private val deviceKeys: DeviceKeys,
    private val store: SecureStore,
) {
    /**
     * Connect and read timeouts of 15 s and 30 s apply to each request sent with this client.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Recale l'horloge de preuve sur l'en-tête `Date` du serveur. */
    internal fun syncClockFromHeaders(headers: Headers) {
        // A missing or unparsable Date header leaves the proof clock unchanged; otherwise the
        // instant is passed on as its ISO-8601 text.
        headers.getInstant("Date")?.let { deviceAuth.syncClock(it.toString()) }
    }

    // ---------------- Appareil et session ----------------

    /** Enrôle l'installation : clés d'appareil, défi du serveur, preuve signée. */
    suspend fun enroll(model: String, appVersion: String) {
        // Both key pairs are ensured first because their public halves go into the enrollment body
        // below.
        deviceKeys.ensureSigningKey()
        deviceKeys.ensureAgreementKey()
        // The challenge request carries an empty JSON object; with no nonce and possibly no token
        // yet, exchange may add no proof headers to it.
        val challenge = call("POST", ApiPaths.CHALLENGES, ChallengeResponse.serializer(), "{}")
        val body = JSON.encodeToString(
            EnrollRequest.serializer(),
            EnrollRequest(
                deviceAuth.installationId(), appId, model, appVersion, "android",
                deviceKeys.signingPublicKeySpkiB64(), deviceKeys.agreementPublicKeySpkiB64(),
            ),
        )
        // La preuve reprend le nonce du défi : le serveur sait qu'elle est fraîche.
        val enrolled = call("POST", ApiPaths.ENROLL, EnrollResponse.serializer(), body, nonce = challenge.nonce)
        // The device id and token are kept only after enrollment succeeds; from then on exchange
        // attaches the token and proof to every request.
        deviceAuth.rememberDevice(enrolled.deviceId, enrolled.deviceToken)
    }

    /**
     * Uses the appId passed in, not the client's own appId property.
     */
    suspend fun login(appId: String, email: String, password: String): SessionResponse =
        openSession(ApiPaths.LOGIN, JSON.encodeToString(LoginRequest.serializer(), LoginRequest(appId, email, password)))

    /**
     * A referral that is blank after trimming is sent as null, and with explicitNulls off that
     * field is then left out of the JSON.
     */
    suspend fun register(
        appId: String,
        email: String,
        password: String,
        name: String,
        phone: String,
        locale: String,
        referral: String,
    ): SessionResponse = openSession(
        ApiPaths.REGISTER,
        JSON.encodeToString(
            RegisterRequest.serializer(),
            RegisterRequest(appId, email, password, name, phone, locale, referral.trim().ifEmpty { null }),
        ),
    )

    /**
     * Only the token is stored; the whole SessionResponse, user included, goes back to the caller.
     * If the call throws, whatever session was stored before stays as it was.
     */
    private suspend fun openSession(path: String, body: String): SessionResponse {
        val session = call("POST", path, SessionResponse.serializer(), body)
        store.putString(KEY_SESSION, session.token)
        return session
    }

    /** Ferme la session côté serveur ; l'état local est effacé même si l'appel échoue. */
    suspend fun logout() {
        try {
            exchange("POST", ApiPaths.LOGOUT, "{}")
        } finally {
            // Removing the ETag as well means the next fetchBundle sends no If-None-Match and
            // receives the full bundle.
            store.remove(KEY_SESSION)
            store.remove(KEY_BUNDLE_ETAG)
        }
    }

    /**
     * Only checks that a token is stored; the server may still refuse it, in which case exchange
     * removes it.
     */
    fun hasSession(): Boolean = store.getString(KEY_SESSION) != null

    // ---------------- Compte ----------------

    suspend fun me(): MeResponse = call("GET", ApiPaths.ME, MeResponse.serializer())

    suspend fun devices(): DeviceList = call("GET", ApiPaths.ME_DEVICES, DeviceList.serializer())

    /**
     * No reply body is read; a failure status surfaces as the ApiException thrown by exchange.
     */
    suspend fun revokeDevice(deviceId: String) {
        exchange("DELETE", "${ApiPaths.ME_DEVICES}/$deviceId")
    }

    suspend fun referral(): ReferralDto = call("GET", ApiPaths.ME_REFERRAL, ReferralDto.serializer())

    suspend fun stats(): StatsDto = call("GET", ApiPaths.ME_STATS, StatsDto.serializer())

    // ---------------- Forfaits et commandes ----------------

    suspend fun plans(tenantId: String = appId): PlanList =
        call("GET", "${ApiPaths.APPS}/$tenantId/plans", PlanList.serializer())

    /**
     * Sends the plan id together with its revision, as read from PlanDto.revision.
     */
    suspend fun createOrder(planId: String, planRevision: Long): OrderDto = call(
        "POST", ApiPaths.ORDERS, OrderDto.serializer(),
        JSON.encodeToString(OrderRequest.serializer(), OrderRequest(planId, planRevision)),
    )

    /** Relit une commande ; [refresh] demande au serveur de revoir le paiement auprès du prestataire. */
    suspend fun order(orderId: String, refresh: Boolean): OrderDto =
        call("GET", "${ApiPaths.ORDERS}/$orderId", OrderDto.serializer(), query = if (refresh) "?refresh=true" else "")

    // ---------------- Configuration ----------------

    /** Bundle de l'appareil, transfert conditionnel sur l'ETag gardé. */
    suspend fun fetchBundle(): BundleFetch {
        // A null ETag, on the first fetch or after logout, means no If-None-Match header, so the
        // server has to send the bundle.
        val etag = store.getString(KEY_BUNDLE_ETAG)
        val raw = exchange("GET", ApiPaths.BUNDLE, headers = etag?.let { mapOf("If-None-Match" to it) }.orEmpty())
        // On 304 the stored ETag is left untouched and no decryption takes place.
        if (raw.status == 304) return BundleFetch.NotModified
        val envelope = JSON.decodeFromString(BundleEnvelope.serializer(), raw.body)
        // Decryption needs the enrolled device id; without one, checkNotNull throws
        // IllegalStateException before anything is opened.
        val deviceId = checkNotNull(deviceAuth.deviceId()) { "Appareil non enrôlé." }
        val clear = DeviceEnvelope.open(
            deviceKeys, deviceId, envelope.revision,
            envelope.ephemeralKey, envelope.salt, envelope.iv, envelope.ciphertext, envelope.tag, envelope.digest,
        )
        // The cleartext bytes are zeroed in finally, whether parsing succeeds or throws; only the
        // parsed payload survives.
        val payload = try {
            JSON.decodeFromString(BundlePayload.serializer(), clear.toString(Charsets.UTF_8))
        } finally {
            clear.fill(0)
        }
        // The ETag is stored only after decryption and parsing both succeed, so a bundle that
        // fails to open is fetched in full next time.
        val newTag = raw.headers["ETag"]
        if (newTag != null) store.putString(KEY_BUNDLE_ETAG, newTag)
        return BundleFetch.Fresh(payload, newTag, envelope.revision)
    }

    /** Signale qu'un bundle hors-ligne a été consommé sur cet appareil. */
    suspend fun markOfflineConsumed(bundleId: String) {
        // bundleId is placed in the path, and the body is an empty JSON object.
        exchange("POST", "${ApiPaths.OFFLINE_BUNDLES}/$bundleId/consumed", "{}")
    }

    suspend fun telemetry(usage: UsageDto, configs: List<ConfigReportDto>) {
        exchange("POST", ApiPaths.TELEMETRY, JSON.encodeToString(TelemetryRequest.serializer(), TelemetryRequest(usage, configs)))
    }

    // ---------------- Transport ----------------

    private suspend fun <T> call(
        method: String,
        path: String,
        reply: DeserializationStrategy<T>,
        body: String? = null,
        query: String = "",
        nonce: String? = null,
    ): T = JSON.decodeFromString(reply, exchange(method, path, body, query, nonce = nonce).body)

    /**
     * Envoie la requête avec la session et, si l'appareil est enrôlé (ou qu'un nonce de défi est
     * donné), son jeton et sa preuve. Tout statut hors 2xx/304 devient une [ApiException].
     */
    private suspend fun exchange(
        method: String,
        path: String,
        body: String? = null,
        query: String = "",
        headers: Map<String, String> = emptyMap(),
        nonce: String? = null,
    ): RawResponse {
        // The token is read again on every call, so a device forgotten by an earlier failure is
        // handled from the next request on.
        val token = deviceAuth.deviceToken()
        // Caller headers go in first, so a device token or proof header with the same name
        // overrides them.
        val extra = buildMap {
            putAll(headers)
            if (token != null) put(HEADER_DEVICE_TOKEN, token)
            // The proof covers the path without the query, as DeviceProof.canonical requires.
            if (token != null || nonce != null) putAll(deviceAuth.proof(method, path, body.orEmpty(), nonce).asHeaders())
        }
        // The query is appended only here, after the proof has been computed over the bare path.
        // For example, order(id, true) signs ORDERS/id but requests ORDERS/id?refresh=true.
        val raw = sendRaw(body, path + query, method, store.getString(KEY_SESSION), extra)
        // A 304 is passed through as a success so that fetchBundle's conditional request can
        // detect it.
        if (raw.status in 200..299 || raw.status == 304) return raw
        val error = raw.toException()
        // Session refusée : elle est oubliée. Appareil inconnu du serveur : sa session aussi, et il
        // sera réenrôlé à la prochaine connexion.
        when (error.code) {
            // The error is still thrown after this cleanup, so callers see the failure and
            // hasSession() returns false afterwards.
            ApiCodes.UNAUTHENTICATED -> store.remove(KEY_SESSION)
            ApiCodes.DEVICE_PROOF_INVALID -> {
                store.remove(KEY_SESSION)
                deviceAuth.forgetDevice()
            }
        }
        throw error
    }

    // ---------------- DTO ----------------

    @Serializable
    data class SessionResponse(val token: String, val user: UserDto)

    @Serializable
    data class UserDto(val id: String, val name: String, val email: String, val createdAt: String? = null)

    /**
     * The defaults let the server omit fields: a missing daysRemaining reads as 0, deviceLimit as
     * 1 and endpointTier as empty.
     */
    @Serializable
    data class EntitlementDto(
        val active: Boolean,
        val planName: String? = null,
        val daysRemaining: Int = 0,
        val endpointTier: String = "",
        val startsAt: String? = null,
        val endsAt: String? = null,
        val deviceLimit: Int = 1,
        val activationPending: Boolean = false,
    )

    @Serializable
    data class SubscriptionDto(
        val planName: String? = null,
        val startsAt: String,
        val endsAt: String,
        val billingCycle: String,
        val durationDays: Int,
    )

    @Serializable
    data class DeviceDto(val id: String, val name: String, val status: String, val current: Boolean = false)

    @Serializable
    data class DeviceList(val items: List<DeviceDto>)

    /**
     * entitlement, subscription and device may be absent, and then decode to null.
     */
    @Serializable
    data class MeResponse(
        val user: UserDto,
        val entitlement: EntitlementDto? = null,
        val subscription: SubscriptionDto? = null,
        val device: DeviceDto? = null,
        val devicesUsed: Int = 0,
        val devicesLimit: Int = 1,
    )

    @Serializable
    data class ReferralDto(val code: String? = null)

    @Serializable
    data class StatsDto(val bytesUp: Long = 0, val bytesDown: Long = 0, val seconds: Long = 0)

    /**
     * priceXaf is a whole amount held in an Int; revision is the value createOrder sends back.
     */
    @Serializable
    data class PlanDto(
        val id: String,
        val name: String,
        val priceXaf: Int,
        val durationDays: Int,
        val deviceLimit: Int,
        val trafficMb: Int? = null,
        val endpointTier: String,
        val featured: Boolean = false,
        val badge: String? = null,
        val description: String = "",
        val revision: Long,
    )

    @Serializable
    data class PlanList(val items: List<PlanDto>)

    /**
     * currency falls back to XAF when the server omits it.
     */
    @Serializable
    data class MoneyDto(val amount: Int, val currency: String = "XAF")

    @Serializable
    data class CheckoutDto(val url: String? = null)

    @Serializable
    data class OrderDto(
        val orderId: String,
        val planId: String,
        val status: String,
        val activationStatus: String? = null,
        val price: MoneyDto,
        val checkout: CheckoutDto? = null,
    )

    /** Résultat d'essai d'une configuration (latence seulement en cas de succès). */
    @Serializable
    data class ConfigReportDto(val configId: String, val ok: Boolean, val latencyMs: Int?)

    /** Cumul du jour. */
    @Serializable
    data class UsageDto(val day: String, val bytesUp: Long, val bytesDown: Long, val seconds: Int)

    @Serializable
    data class ErrorEnvelope(val error: ErrorBody)

    /**
     * details defaults to an empty map and retryAfter to null when the server leaves them out.
     */
    @Serializable
    data class ErrorBody(
        val code: String,
        val message: String,
        val details: Map<String, String> = emptyMap(),
        val retryAfter: Int? = null,
    )

    /**
     * The nonce is passed to the enrollment proof in enroll.
     */
    @Serializable
    private data class ChallengeResponse(val nonce: String)

    @Serializable
    private data class EnrollRequest(
        val installationId: String,
        val appId: String,
        val model: String,
        val appVersion: String,
        val platform: String,
        val signingKey: String,
        val agreementKey: String,
    )

    @Serializable
    private data class EnrollResponse(val deviceId: String, val deviceToken: String)

    @Serializable
    private data class LoginRequest(val appId: String, val email: String, val password: String)

    @Serializable
    private data class RegisterRequest(
        val appId: String,
        val email: String,
        val password: String,
        val name: String,
        val phone: String,
        val locale: String,
        val referral: String?,
    )

    @Serializable
    private data class OrderRequest(val planId: String, val planRevision: Long)

    @Serializable
    private data class TelemetryRequest(val usage: UsageDto, val configs: List<ConfigReportDto>)

    /** Enveloppe `{ ephemeralKey, salt, iv, ciphertext, tag, digest? }` et sa révision (voir [DeviceEnvelope]). */
    @Serializable
    private data class BundleEnvelope(
        val revision: Long,
        val ephemeralKey: String,
        val salt: String,
        val iv: String,
        val ciphertext: String,
        val tag: String,
        val digest: String? = null,
    )

    companion object {
        // ignoreUnknownKeys lets extra server fields through. explicitNulls=false omits null
        // properties on encoding and lets absent nullable fields decode as null.
        // encodeDefaults=true writes properties even when they equal their defaults.
        val JSON: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()

        // Keys under which the session token and the bundle ETag are kept in the SecureStore.
        private const val KEY_SESSION = "api.session"
        private const val KEY_BUNDLE_ETAG = "api.bundleEtag"
    }
}
