// Stand-in for the VPN service's HTTPS API server (what net.ApiClient calls), listening on
// 127.0.0.1:443 for the brand's API host: accounts with hashed passwords, sessions, device
// enrolment keeping each device's public keys and checking the proof signature of signed calls,
// devices and revocation, me/subscription/entitlement, referral code, stats summed from the
// telemetry it receives, plans, orders with a checkout page, the configuration bundle sealed for
// the device (BundleSealer), ETag, offline-bundle reports. Payment belongs to a billing provider
// that this stand-in never settles by itself: orders stay unpaid unless TEST code calls
// settleForTest. The bundle's nodes are plain TCP listeners on 127.0.0.1 (probe targets only).
package cm.bouendji.vpn.stub.api

import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.net.ApiCodes
import cm.bouendji.vpn.net.ApiPaths
import cm.bouendji.vpn.net.HEADER_DEVICE_TOKEN
import cm.bouendji.vpn.net.ProofHeaders
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ApiServer(
    private val dir: File = File(System.getProperty(DIR_PROPERTY) ?: "target/api-stub"),
    private val port: Int = 443,
) {
    private val base = BrandTokens.apiBaseUrl
    private val appId = BrandTokens.appId
    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private val nodePorts = mutableListOf<ServerSocket>()

    private val accounts = LinkedHashMap<String, Account>()
    private val devices = LinkedHashMap<String, Device>()
    private val sessions = HashMap<String, Session>()
    private val challenges = HashMap<String, Instant>()
    private val orders = HashMap<String, Order>()
    /** The billing provider's verdict per order; only [settleForTest] writes it. */
    private val billing = HashMap<String, String>()
    private val usage = HashMap<Triple<String, String, String>, LongArray>()
    private val offlineReports = HashMap<String, String>()

    /** Binds 127.0.0.1:[port] with the API host's certificate (written under [dir] with its trust store). */
    fun start(): ApiServer = apply {
        synchronized(lock) {
            check(server == null) { "Serveur déjà démarré." }
            val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName(LOOPBACK), port), 0)
            https.httpsConfigurator = HttpsConfigurator(ApiTls.serverContext(URI(base).host, dir, TRUST_STORE_PASSWORD))
            https.createContext("/") { serve(it) }
            https.start()
            server = https
            NODES.forEach { _ ->
                val socket = ServerSocket(0, 50, InetAddress.getByName(LOOPBACK))
                thread(isDaemon = true, name = "api-stub-node") {
                    while (!socket.isClosed) runCatching { socket.accept().close() }
                }
                nodePorts += socket
            }
        }
    }

    fun stop() {
        // The HTTP server is stopped outside the lock: stop() waits for the exchange in progress,
        // whose handler may be waiting for the lock.
        val https = synchronized(lock) { server.also { server = null } }
        https?.stop(0)
        synchronized(lock) {
            nodePorts.forEach { runCatching { it.close() } }
            nodePorts.clear()
        }
    }

    /**
     * TEST ONLY. Sets the billing provider's verdict for [orderId]: "paid", "failed" or "expired",
     * as the provider's confirmation would. The server never calls this; the app sees the verdict
     * at its next order check (refresh).
     */
    fun settleForTest(orderId: String, verdict: String) {
        require(verdict in setOf("paid", "failed", "expired")) { "verdict inconnu : $verdict" }
        synchronized(lock) { billing[orderId] = verdict }
    }

    // ---------------- HTTP ----------------

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val call = Call(
                exchange.requestMethod.uppercase(), uri.rawPath, uri.rawQuery.orEmpty(),
                exchange.requestHeaders, exchange.requestBody.readBytes(),
            )
            synchronized(lock) { route(call) }
        } catch (e: Refusal) {
            e.reply()
        } catch (e: Exception) {
            Refusal(500, ApiCodes.INTERNAL, "Erreur interne du serveur.").reply()
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private fun route(c: Call): Reply {
        val p = c.path
        fun at(method: String, path: String) = c.method == method && p == path
        fun match(method: String, regex: Regex) = if (c.method == method) regex.matchEntire(p)?.groupValues?.get(1) else null
        return when {
            at("POST", ApiPaths.CHALLENGES) -> challenge()
            at("POST", ApiPaths.ENROLL) -> enroll(c)
            at("POST", ApiPaths.REGISTER) -> register(c)
            at("POST", ApiPaths.LOGIN) -> login(c)
            at("POST", ApiPaths.LOGOUT) -> logout(c)
            at("GET", ApiPaths.ME) -> me(c)
            at("GET", ApiPaths.ME_DEVICES) -> devicesOf(c)
            match("DELETE", DEVICE) != null -> revoke(c, match("DELETE", DEVICE)!!)
            at("GET", ApiPaths.ME_REFERRAL) -> referral(c)
            at("GET", ApiPaths.ME_STATS) -> stats(c)
            at("POST", ApiPaths.TELEMETRY) -> telemetry(c)
            match("GET", PLANS) != null -> plans(match("GET", PLANS)!!)
            at("POST", ApiPaths.ORDERS) -> createOrder(c)
            match("GET", ORDER) != null -> order(c, match("GET", ORDER)!!)
            at("GET", ApiPaths.BUNDLE) -> bundle(c)
            match("POST", CONSUMED) != null -> consumed(c, match("POST", CONSUMED)!!)
            match("GET", CHECKOUT) != null -> checkoutPage(match("GET", CHECKOUT)!!)
            else -> throw Refusal(404, ApiCodes.NOT_FOUND, "Ressource introuvable.")
        }
    }

    // ---------------- Appareils et sessions ----------------

    private fun challenge(): Reply {
        val nonce = token(16)
        challenges[nonce] = Instant.now().plus(PROOF_WINDOW)
        return json(201, buildJsonObject { put("nonce", nonce) })
    }

    private fun enroll(c: Call): Reply {
        val o = c.json()
        checkApp(o)
        val signing = publicKey(o.str("signingKey"))
        val agreement = publicKey(o.str("agreementKey"))
        // The proof's nonce must be a challenge this server gave out and nobody used yet.
        val expiry = c.header(ProofHeaders.HEADER_NONCE)?.let { challenges.remove(it) }
        if (expiry == null || expiry.isBefore(Instant.now())) throw proofInvalid()
        verifyProof(c, signing, HashSet())
        val device = Device(UUID.randomUUID().toString(), token(32), o.str("model"), signing, agreement)
        devices[device.id] = device
        return json(201, buildJsonObject {
            put("deviceId", device.id)
            put("deviceToken", device.token)
        })
    }

    private fun register(c: Call): Reply {
        val device = device(c).also { if (it.revoked) throw revoked() }
        val o = c.json()
        checkApp(o)
        val email = o.str("email").trim().lowercase()
        val password = o.str("password")
        val name = o.str("name").trim()
        val phone = o.str("phone").trim()
        val referral = o.strOrNull("referral")
        val problems = buildMap {
            if (name.isBlank()) put("name", "Indique ton nom.")
            if ('@' !in email) put("email", "Adresse e-mail invalide.")
            if (password.length < 8) put("password", "Huit caractères minimum pour le mot de passe.")
            if (phone.count(Char::isDigit) < 6) put("phone", "Numéro WhatsApp incomplet.")
            if (referral != null && accounts.values.none { it.referralCode == referral }) {
                put("referral", "Code de parrainage inconnu.")
            }
        }
        if (problems.isNotEmpty()) {
            throw Refusal(422, ApiCodes.VALIDATION_FAILED, "Vérifie les champs du formulaire.", problems)
        }
        if (accounts.values.any { it.email == email }) {
            throw Refusal(409, ApiCodes.CONFLICT, "Un compte existe déjà avec cette adresse e-mail.")
        }
        val salt = ByteArray(16).also(random::nextBytes)
        val account = Account(UUID.randomUUID().toString(), name, email, phone, salt, hash(password, salt), referral)
        accounts[account.id] = account
        return json(201, openSession(account, device))
    }

    private fun login(c: Call): Reply {
        val device = device(c).also { if (it.revoked) throw revoked() }
        val o = c.json()
        checkApp(o)
        val account = accounts.values.firstOrNull { it.email == o.str("email").trim().lowercase() }
        if (account == null || !MessageDigest.isEqual(account.hash, hash(o.str("password"), account.salt))) {
            throw Refusal(401, ApiCodes.UNAUTHENTICATED, "E-mail ou mot de passe incorrect.")
        }
        return json(200, openSession(account, device))
    }

    private fun openSession(account: Account, device: Device): JsonObject {
        device.userId = account.id
        val token = token(32)
        sessions[token] = Session(account.id, device.id)
        return buildJsonObject {
            put("token", token)
            put("user", userJson(account))
        }
    }

    private fun logout(c: Call): Reply {
        session(c)
        sessions.remove(c.bearer())
        return Reply(204)
    }

    /** A known device whose proof checks out. */
    private fun device(c: Call): Device {
        val token = c.header(HEADER_DEVICE_TOKEN)
        val device = devices.values.firstOrNull { it.token == token } ?: throw proofInvalid()
        verifyProof(c, device.signingKey, device.nonces)
        return device
    }

    /** The session's account, called from the session's own device (revoked or not). */
    private fun session(c: Call): Pair<Account, Device> {
        val session = c.bearer()?.let(sessions::get)
            ?: throw Refusal(401, ApiCodes.UNAUTHENTICATED, "Session expirée. Reconnecte-toi.")
        val device = device(c)
        if (device.id != session.deviceId) {
            throw Refusal(401, ApiCodes.UNAUTHENTICATED, "Session expirée. Reconnecte-toi.")
        }
        return accounts.getValue(session.userId) to device
    }

    /** As [session], from a device still linked to the account. */
    private fun member(c: Call): Pair<Account, Device> =
        session(c).also { (_, device) -> if (device.revoked) throw revoked() }

    private fun verifyProof(c: Call, key: PublicKey, seen: MutableSet<String>) {
        val timestamp = c.header(ProofHeaders.HEADER_TIMESTAMP)
        val nonce = c.header(ProofHeaders.HEADER_NONCE)
        val signature = c.header(ProofHeaders.HEADER_SIGNATURE)
        if (timestamp == null || nonce == null || signature == null) throw proofInvalid()
        val at = timestamp.toLongOrNull() ?: throw proofInvalid()
        if (abs(System.currentTimeMillis() - at) > PROOF_WINDOW.toMillis()) throw proofInvalid()
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(c.body).joinToString("") { "%02x".format(it) }
        val canonical = listOf(c.method, c.path, bodyHash, timestamp, nonce).joinToString("\n")
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(canonical.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
        // A nonce is accepted once per device.
        if (!valid || !seen.add(nonce)) throw proofInvalid()
    }

    // ---------------- Compte ----------------

    private fun me(c: Call): Reply {
        val (account, device) = session(c)
        return json(200, buildJsonObject {
            put("user", userJson(account))
            account.grant?.let {
                put("entitlement", entitlementJson(it, orders.values.any { o -> o.userId == account.id && o.status == "paid" && !o.activated }))
                put("subscription", subscriptionJson(it))
            }
            put("device", deviceJson(device, device))
            put("devicesUsed", linked(account).size)
            put("devicesLimit", account.grant?.takeIf { it.active() }?.plan?.deviceLimit ?: 1)
        })
    }

    private fun devicesOf(c: Call): Reply {
        val (account, device) = member(c)
        return json(200, buildJsonObject {
            put("items", buildJsonArray { linked(account).forEach { add(deviceJson(it, device)) } })
        })
    }

    private fun revoke(c: Call, id: String): Reply {
        val (account, _) = member(c)
        val target = devices[id]?.takeIf { it.userId == account.id && !it.revoked }
            ?: throw Refusal(404, ApiCodes.NOT_FOUND, "Appareil introuvable.")
        target.revoked = true
        return Reply(204)
    }

    private fun referral(c: Call): Reply {
        val (account, _) = member(c)
        val code = account.referralCode ?: (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }
            .joinToString("").also { account.referralCode = it }
        return json(200, buildJsonObject { put("code", code) })
    }

    private fun stats(c: Call): Reply {
        val (account, _) = member(c)
        val totals = LongArray(3)
        usage.filterKeys { it.first == account.id }.values.forEach { day -> for (i in 0..2) totals[i] += day[i] }
        return json(200, buildJsonObject {
            put("bytesUp", totals[0])
            put("bytesDown", totals[1])
            put("seconds", totals[2])
        })
    }

    /** Each report carries the device's running total of its day: it replaces the earlier one. */
    private fun telemetry(c: Call): Reply {
        val (account, device) = member(c)
        val day = c.json()["usage"]?.jsonObject ?: throw missing("usage")
        usage[Triple(account.id, device.id, day.str("day"))] =
            longArrayOf(day.long("bytesUp"), day.long("bytesDown"), day.long("seconds"))
        return Reply(204)
    }

    // ---------------- Forfaits et commandes ----------------

    private fun plans(tenant: String): Reply {
        if (tenant != appId) throw Refusal(404, ApiCodes.NOT_FOUND, "Application inconnue.")
        return json(200, buildJsonObject {
            put("items", buildJsonArray {
                PLANS_CATALOGUE.forEach { plan ->
                    add(buildJsonObject {
                        put("id", plan.id)
                        put("name", plan.name)
                        put("priceXaf", plan.priceXaf)
                        put("durationDays", plan.durationDays)
                        put("deviceLimit", plan.deviceLimit)
                        plan.trafficMb?.let { put("trafficMb", it) }
                        put("endpointTier", plan.endpointTier)
                        put("featured", plan.featured)
                        put("description", plan.description)
                        put("revision", plan.revision)
                    })
                }
            })
        })
    }

    private fun createOrder(c: Call): Reply {
        val (account, _) = member(c)
        val o = c.json()
        val plan = PLANS_CATALOGUE.firstOrNull { it.id == o.str("planId") }
            ?: throw Refusal(404, ApiCodes.NOT_FOUND, "Forfait introuvable.")
        if (o.long("planRevision") != plan.revision) {
            throw Refusal(409, ApiCodes.CONFLICT, "Ce forfait a changé. Recharge la liste des forfaits.")
        }
        val order = Order(UUID.randomUUID().toString(), account.id, plan)
        orders[order.id] = order
        return json(201, orderJson(order))
    }

    private fun order(c: Call, id: String): Reply {
        val (account, _) = member(c)
        val order = orders[id]?.takeIf { it.userId == account.id }
            ?: throw Refusal(404, ApiCodes.NOT_FOUND, "Commande introuvable.")
        // refresh=true: ask the billing provider for its verdict on a pending order.
        if ("refresh=true" in c.query.split('&') && order.status == "pending") {
            when (val verdict = billing[order.id]) {
                "paid" -> {
                    order.status = verdict
                    activate(accounts.getValue(order.userId), order.plan)
                    order.activated = true
                }
                "failed", "expired" -> order.status = verdict
            }
        }
        return json(200, orderJson(order))
    }

    /** A paid plan starts now, or extends the access still running. */
    private fun activate(account: Account, plan: Plan) {
        val now = now()
        val running = account.grant?.takeIf { it.active() }
        val from = running?.endsAt ?: now
        account.grant = Grant(plan, running?.startsAt ?: now, from.plus(Duration.ofDays(plan.durationDays.toLong())))
        account.bundleRevision += 1
    }

    private fun checkoutPage(id: String): Reply {
        val order = orders[id] ?: throw Refusal(404, ApiCodes.NOT_FOUND, "Commande introuvable.")
        val state = when (order.status) {
            "paid" -> "Paiement reçu."
            "failed" -> "Paiement refusé."
            "expired" -> "Lien de paiement expiré."
            else -> "En attente de paiement."
        }
        val page = "<!doctype html><html lang=\"fr\"><head><meta charset=\"utf-8\"><title>Paiement</title></head>" +
            "<body><h1>Commande ${order.id.take(8).uppercase()}</h1>" +
            "<p>${order.plan.name} · ${order.plan.priceXaf} FCFA</p><p>$state</p></body></html>"
        return Reply(200, page, "text/html; charset=utf-8")
    }

    // ---------------- Configuration ----------------

    private fun bundle(c: Call): Reply {
        val (account, device) = member(c)
        val grant = account.grant?.takeIf { it.active() }
            ?: throw Refusal(403, ApiCodes.SUBSCRIPTION_REQUIRED, "Aucun forfait actif sur ce compte.")
        val revision = account.bundleRevision
        val etag = "\"${account.id}.${device.id}.$revision\""
        if (c.header("If-None-Match") == etag) return Reply(304, headers = mapOf("ETag" to etag))
        val payload = buildJsonObject {
            put("revision", revision)
            put("issuedAt", now().toString())
            put("expiresAt", grant.endsAt.toString())
            put("configs", buildJsonArray {
                NODES.forEachIndexed { i, (id, label, region) ->
                    add(buildJsonObject {
                        put("id", id)
                        put("label", label)
                        put("uri", "vless://${account.vlessUuid}@$LOOPBACK:${nodePorts[i].localPort}" +
                            "?type=ws&security=none&encryption=none&path=%2Fws#$id")
                        put("expiresAt", grant.endsAt.toString())
                        put("region", region)
                    })
                }
            })
        }
        val sealed = BundleSealer.seal(device.agreementKey, device.id, revision, payload.toString().toByteArray(Charsets.UTF_8))
        return Reply(200, sealed.toString(), headers = mapOf("ETag" to etag))
    }

    private fun consumed(c: Call, bundleId: String): Reply {
        val (_, device) = member(c)
        // Bundle ids are the UUIDs this service puts in its offline bundles.
        if (runCatching { UUID.fromString(bundleId) }.isFailure) {
            throw Refusal(404, ApiCodes.NOT_FOUND, "Bundle hors-ligne inconnu.")
        }
        offlineReports[bundleId] = device.id
        return Reply(204)
    }

    // ---------------- Outils ----------------

    private fun userJson(a: Account) = buildJsonObject {
        put("id", a.id)
        put("name", a.name)
        put("email", a.email)
        put("createdAt", a.createdAt.toString())
    }

    private fun entitlementJson(g: Grant, activationPending: Boolean) = buildJsonObject {
        val active = g.active()
        put("active", active)
        put("planName", g.plan.name)
        // Whole days left, a started day counting as one.
        put("daysRemaining", if (active) ((Duration.between(now(), g.endsAt).toMinutes() + 1439) / 1440).toInt() else 0)
        put("endpointTier", g.plan.endpointTier)
        put("startsAt", g.startsAt.toString())
        put("endsAt", g.endsAt.toString())
        put("deviceLimit", g.plan.deviceLimit)
        put("activationPending", activationPending)
    }

    private fun subscriptionJson(g: Grant) = buildJsonObject {
        put("planName", g.plan.name)
        put("startsAt", g.startsAt.toString())
        put("endsAt", g.endsAt.toString())
        put("billingCycle", "one_time")
        put("durationDays", Duration.between(g.startsAt, g.endsAt).toDays().toInt())
    }

    private fun deviceJson(d: Device, current: Device) = buildJsonObject {
        put("id", d.id)
        put("name", d.name)
        put("status", if (d.revoked) "revoked" else "active")
        put("current", d.id == current.id)
    }

    private fun orderJson(o: Order) = buildJsonObject {
        put("orderId", o.id)
        put("planId", o.plan.id)
        put("status", o.status)
        when {
            o.activated -> put("activationStatus", "active")
            o.status == "pending" || o.status == "paid" -> put("activationStatus", "pending")
        }
        putJsonObject("price") {
            put("amount", o.plan.priceXaf)
            put("currency", "XAF")
        }
        if (o.status == "pending") putJsonObject("checkout") { put("url", "$base/checkout/${o.id}") }
    }

    private fun linked(a: Account) = devices.values.filter { it.userId == a.id && !it.revoked }

    private fun checkApp(o: JsonObject) {
        if (o.str("appId") != appId) throw Refusal(403, ApiCodes.FORBIDDEN, "Application inconnue.")
    }

    private fun publicKey(b64: String): PublicKey = runCatching {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))
    }.getOrElse { throw Refusal(422, ApiCodes.VALIDATION_FAILED, "Clé d'appareil illisible.") }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun token(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun json(status: Int, body: JsonObject) = Reply(status, body.toString())

    private fun proofInvalid() = Refusal(401, ApiCodes.DEVICE_PROOF_INVALID, "Appareil non reconnu. Reconnecte-toi.")

    private fun revoked() = Refusal(403, ApiCodes.DEVICE_REVOKED, "Cet appareil a été retiré de ton compte.")

    private fun missing(key: String) = Refusal(422, ApiCodes.VALIDATION_FAILED, "Champ manquant : $key.")

    private fun JsonObject.strOrNull(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.str(key: String): String = strOrNull(key) ?: throw missing(key)

    private fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: throw missing(key)

    private class Call(
        val method: String,
        val path: String,
        val query: String,
        private val headers: Headers,
        val body: ByteArray,
    ) {
        fun header(name: String): String? = headers.getFirst(name)
        fun bearer(): String? = header("Authorization")?.removePrefix("Bearer ")
        fun json(): JsonObject = runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject }
            .getOrElse { throw Refusal(400, ApiCodes.VALIDATION_FAILED, "Requête illisible.") }
    }

    private class Reply(
        val status: Int,
        val body: String = "",
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
    )

    private class Refusal(
        val status: Int,
        val code: String,
        override val message: String,
        val details: Map<String, String> = emptyMap(),
    ) : Exception(message) {
        fun reply() = Reply(status, buildJsonObject {
            putJsonObject("error") {
                put("code", code)
                put("message", message)
                if (details.isNotEmpty()) putJsonObject("details") { details.forEach { (k, v) -> put(k, v) } }
            }
        }.toString())
    }

    private class Account(
        val id: String,
        val name: String,
        val email: String,
        val phone: String,
        val salt: ByteArray,
        val hash: ByteArray,
        val referredBy: String?,
    ) {
        val createdAt: Instant = now()
        val vlessUuid: String = UUID.randomUUID().toString()
        var referralCode: String? = null
        var grant: Grant? = null
        var bundleRevision = 0L
    }

    private class Device(
        val id: String,
        val token: String,
        val name: String,
        val signingKey: PublicKey,
        val agreementKey: PublicKey,
    ) {
        var userId: String? = null
        var revoked = false
        val nonces = HashSet<String>()
    }

    private class Session(val userId: String, val deviceId: String)

    private class Order(val id: String, val userId: String, val plan: Plan) {
        var status = "pending"
        var activated = false
    }

    private class Grant(val plan: Plan, val startsAt: Instant, val endsAt: Instant) {
        fun active() = endsAt.isAfter(now())
    }

    private class Plan(
        val id: String,
        val name: String,
        val priceXaf: Int,
        val durationDays: Int,
        val deviceLimit: Int,
        val trafficMb: Int?,
        val endpointTier: String,
        val featured: Boolean,
        val description: String,
        val revision: Long,
    )

    companion object {
        /** Folder of the certificate and trust store (default target/api-stub). */
        const val DIR_PROPERTY = "vpn.api.stub.dir"
        const val TRUST_STORE_FILE = "truststore.p12"
        const val TRUST_STORE_PASSWORD = "changeit"

        private const val LOOPBACK = "127.0.0.1"
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val PROOF_WINDOW: Duration = Duration.ofMinutes(5)
        private val DEVICE = Regex("${ApiPaths.ME_DEVICES}/([^/]+)")
        private val PLANS = Regex("${ApiPaths.APPS}/([^/]+)/plans")
        private val ORDER = Regex("${ApiPaths.ORDERS}/([^/]+)")
        private val CONSUMED = Regex("${ApiPaths.OFFLINE_BUNDLES}/([^/]+)/consumed")
        private val CHECKOUT = Regex("/checkout/([^/]+)")

        private val NODES = listOf(
            Triple("fr-par", "Paris", "fr"),
            Triple("de-fra", "Francfort", "de"),
            Triple("gb-lon", "Londres", "gb"),
        )

        private val PLANS_CATALOGUE = listOf(
            Plan("labs-week", "Labs Semaine", 500, 7, 1, null, "free-labs", false,
                "Données sans limite sur les serveurs Labs.", 1),
            Plan("labs-month", "Labs Mois", 1500, 30, 2, null, "free-labs", true,
                "Un mois de données sans limite, deux appareils.", 1),
            Plan("stable-month", "Stable Mois", 3000, 30, 3, 20_480, "paid-gcp", false,
                "Serveurs stables en continu, 20 Go pour le mois.", 1),
        )

        private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    }
}
