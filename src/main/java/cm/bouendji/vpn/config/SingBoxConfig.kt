package cm.bouendji.vpn.config

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Convertit un instant ISO-8601 en millisecondes epoch, ou null s'il est invalide. */
fun parseInstant(value: String): Long? =
    runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

/**
 * Conversion pure JVM : payload -> configuration sing-box + métadonnées du tunnel
 * (expiration, intervalle de reconnexion, port de l'API externe du kernel).
 *
 * Un outbound VLESS-WS par config, regroupés sous un `selector` ; à partir de deux nœuds
 * (≥ 2), un `urltest` est ajouté.
 *
 * Aucune dépendance Android.
 */
object SingBoxConfig {

    /** Tag de l'outbound urltest (sélection automatique, ≥ 2 nœuds). */
    const val AUTO_TAG = "auto"

    /** Tag de l'outbound selector ; route finale du trafic. */
    const val SELECTOR_TAG = "proxy"

    /** Tag de l'inbound TUN. */
    const val TUN_TAG = "tun-in"

    /** Préfixe des tags nœud ("n1", "n2", ...). */
    private const val NODE_PREFIX = "n"

    private const val DNS_REMOTE = "dns-remote"
    private const val DNS_LOCAL = "dns-local"

    /** Port de l'API externe du kernel quand aucun port libre n'a pu être réservé. */
    private const val DEFAULT_CLASH_PORT = 20990

    /**
     * Groups: 1 user part (UUID), 2 host (bracketed IPv6 or plain), 3 port, 4 query, 5 optional
     * fragment. The '?' is mandatory, so a URI without a query never matches.
     */
    val URI_REGEX = Regex("^vless://([^@]+)@(\\[[^\\]]+\\]|[^:/?#]+):(\\d+)\\?([^#]*)(?:#(.*))?$")

    /** Décodeur du bundle : clés inconnues ignorées, nulls explicites omis. */
    val BUNDLE_JSON: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * Un nœud du plan : metadata + tag d'outbound. Pas de secret (UUID exclu).
     */
    data class PlanNode(
        val tag: String,
        val configId: String,
        val label: String,
        val region: String,
        val host: String,
        val port: Int,
    ) {
        /* Hôte et port ne figurent pas dans la représentation texte. */
        override fun toString(): String =
            "PlanNode(tag=$tag, configId=$configId, label=$label, region=$region)"
    }

    data class TunOptions(
        val address: String = "172.19.0.1/30",
        val mtu: Int = 1500,
        val stack: String = "system",
        val autoRoute: Boolean = false,
    )

    /** Recette complète du tunnel. `json` part au kernel ; le reste est pour l'app. */
    data class TunnelPlan(
        val json: String,
        /** Tags d'outbounds "réels" (n1, n2, ...). */
        val nodeTags: List<String>,
        /** Metadata de chaque nœud du plan (même ordre que nodeTags). */
        val nodes: List<PlanNode>,
        /** Outbound retenu au démarrage (= preferredConfigId si présent, sinon auto/nœud unique). */
        val initialTag: String,
        /** Expiration effective : min(expiresAt serveur si > 0, minimum des expirations des configs). */
        val expiresAtMs: Long,
        /** Plus petite durée de session (≥ 120 s) moins une marge de 60 s, au moins 60 s. */
        val reconnectAfterSeconds: Int,
        /** API externe réservée sur 127.0.0.1 (null si désactivée). */
        val clashApiPort: Int?,
        val clashApiSecret: String?,
        /** Nombre de configs écartées (expirées ou URI non prise en charge). */
        val droppedExpired: Int,
    )

    /**
     * @param preferredConfigId Nœud à utiliser au démarrage, s'il est parmi les configs
     *  utilisables ; sinon auto (≥ 2 nœuds) ou le seul nœud.
     * @param exposeClashApi Expose `external_controller` sur 127.0.0.1.
     * @param dnsProtection Résolution DNS via DoH à travers le proxy ; sinon DNS local uniquement.
     */
    fun build(
        payload: BundlePayload,
        nowMs: Long = System.currentTimeMillis(),
        tun: TunOptions = TunOptions(),
        exposeClashApi: Boolean = true,
        preferredConfigId: String? = null,
        dnsProtection: Boolean = true,
    ): TunnelPlan? {
        val usable = usableConfigs(payload, nowMs)
        if (usable.isEmpty()) return null

        /**
         * Counts every rejected config: expired, unparseable expiry, or unsupported URI.
         */
        val droppedExpired = payload.configs.size - usable.size
        /**
         * Tags follow the order of usable configs. nodesOf numbers them the same way, so its tags
         * match build's for the same payload and nowMs.
         */
        val nodeTags = usable.indices.map { "$NODE_PREFIX${it + 1}" }
        val nodes = usable.mapIndexed { i, (config, endpoint, _) ->
            PlanNode(nodeTags[i], config.id, config.label, config.region, endpoint.host, endpoint.port)
        }
        val autoTag = if (nodeTags.size >= 2) AUTO_TAG else nodeTags.first()
        /**
         * A null or unknown preferredConfigId falls back to auto (two or more nodes) or the single
         * node.
         */
        val initialTag = nodes.find { it.configId == preferredConfigId }?.tag ?: autoTag

        val clashApiPort = if (exposeClashApi) pickLoopbackPort() else null
        /**
         * pickLoopbackPort always returns a port, so with exposeClashApi both port and secret are
         * set.
         */
        val clashApiSecret = if (clashApiPort != null) randomSecret() else null

        val json = buildJsonObject {
            putJsonObject("log") {
                put("level", "warn")
                put("timestamp", true)
            }
            putJsonObject("dns") {
                putJsonArray("servers") {
                    if (dnsProtection) {
                        addJsonObject {
                            put("type", "https")
                            put("tag", DNS_REMOTE)
                            put("server", "1.1.1.1")
                            // With dnsProtection off, only the local server exists and becomes
                            // final.
                            put("detour", SELECTOR_TAG) // les requêtes DNS transitent par le proxy
                        }
                    }
                    addJsonObject {
                        put("type", "local")
                        put("tag", DNS_LOCAL)
                    }
                }
                put("final", if (dnsProtection) DNS_REMOTE else DNS_LOCAL)
                put("strategy", "prefer_ipv4")
            }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("type", "tun")
                    put("tag", TUN_TAG)
                    putJsonArray("address") { add(tun.address) }
                    put("mtu", tun.mtu)
                    put("stack", tun.stack)
                    put("auto_route", tun.autoRoute)
                    put("strict_route", false)
                }
            }
            putJsonArray("outbounds") {
                addJsonObject {
                    put("type", "selector")
                    put("tag", SELECTOR_TAG)
                    putJsonArray("outbounds") {
                        // initialTag is either auto, which is listed only with two or more nodes,
                        // or a node tag, so the selector default is always one of its members.
                        if (nodeTags.size >= 2) add(AUTO_TAG)
                        nodeTags.forEach { add(it) }
                    }
                    put("default", initialTag)
                }
                if (nodeTags.size >= 2) {
                    addJsonObject {
                        put("type", "urltest")
                        put("tag", AUTO_TAG)
                        putJsonArray("outbounds") { nodeTags.forEach { add(it) } }
                        put("url", "https://www.gstatic.com/generate_204")
                        put("interval", "3m")
                        put("tolerance", 80)
                    }
                }
                usable.forEachIndexed { i, (config, endpoint, _) ->
                    add(vlessOutbound(nodeTags[i], config, endpoint))
                }
                addJsonObject {
                    put("type", "direct")
                    put("tag", "direct")
                }
            }
            putJsonObject("route") {
                putJsonArray("rules") {
                    // Sniffing runs first so the following rule can recognise DNS traffic by
                    // protocol.
                    addJsonObject { put("action", "sniff") }
                    addJsonObject {
                        put("protocol", "dns")
                        put("action", "hijack-dns")
                    }
                }
                put("final", SELECTOR_TAG)
                // Outbound server hostnames are resolved with the local DNS; resolving them
                // through the selector would need the proxy to be up already.
                put("default_domain_resolver", DNS_LOCAL)
                put("auto_detect_interface", true)
            }
            if (clashApiPort != null) {
                putJsonObject("experimental") {
                    putJsonObject("clash_api") {
                        put("external_controller", "127.0.0.1:$clashApiPort")
                        // Never null here: a secret is generated whenever a port exists.
                        put("secret", clashApiSecret!!)
                    }
                }
            }
        }

        /**
         * Each session length is raised to at least 120 s before taking the minimum. Example:
         * sessions 90 and 3600 become 120 and 3600, so the minimum is 120 and
         * reconnectAfterSeconds is 60; a 600 s minimum gives 540.
         */
        val maxSession = usable.minOf { (config, _, _) -> config.maxSessionSeconds.coerceAtLeast(120) }
        val minConfigExpiry = usable.minOf { (_, _, configExpiresAt) -> configExpiresAt }
        /**
         * A non-positive bundle expiry means "not set", so only the config minimum applies.
         * Example: bundle 5000, configs 7000 and 6000 give 5000; bundle 0 gives 6000.
         */
        val effectiveExpiry = minOf(minConfigExpiry, payload.expiresAtMs().takeIf { it > 0 } ?: minConfigExpiry)

        return TunnelPlan(
            json = json.toString(),
            nodeTags = nodeTags,
            nodes = nodes,
            initialTag = initialTag,
            expiresAtMs = effectiveExpiry,
            reconnectAfterSeconds = (maxSession - 60).coerceAtLeast(60),
            clashApiPort = clashApiPort,
            clashApiSecret = clashApiSecret,
            droppedExpired = droppedExpired,
        )
    }

    /** Métadonnées des nœuds utilisables, sans secret. */
    fun nodesOf(payload: BundlePayload, nowMs: Long = System.currentTimeMillis()): List<PlanNode> =
        usableConfigs(payload, nowMs).mapIndexed { i, (config, endpoint, _) ->
            PlanNode("$NODE_PREFIX${i + 1}", config.id, config.label, config.region, endpoint.host, endpoint.port)
        }

    /** Configs utilisables : non expirées et dont l'URI VLESS est prise en charge. */
    private fun usableConfigs(
        payload: BundlePayload,
        nowMs: Long,
    ): List<Triple<BundleConfig, VlessEndpoint, Long>> = payload.configs.mapNotNull { config ->
        val expiresAt = parseInstant(config.expiresAt) ?: return@mapNotNull null
        // An expiry equal to nowMs counts as expired.
        if (expiresAt <= nowMs) return@mapNotNull null
        val endpoint = parseVless(config.uri) ?: return@mapNotNull null
        Triple(config, endpoint, expiresAt)
    }

    private fun vlessOutbound(
        tag: String,
        config: BundleConfig,
        endpoint: VlessEndpoint,
    ): JsonObject = buildJsonObject {
        put("type", "vless")
        put("tag", tag)
        put("server", endpoint.host)
        put("server_port", endpoint.port)
        put("uuid", endpoint.uuid)
        put("packet_encoding", "xudp")
        putJsonObject("transport") {
            put("type", "ws")
            put("path", endpoint.wsPath)
            (endpoint.hostHeader ?: endpoint.sni)?.let {
                putJsonObject("headers") { put("Host", it) }
            }
        }
        if (endpoint.tls) {
            putJsonObject("tls") {
                put("enabled", true)
                // Without sni, the certificate name is checked against the server host.
                put("server_name", endpoint.sni ?: endpoint.host)
                // Example: "h2, ,http/1.1" gives ["h2","http/1.1"]. If nothing remains, the alpn
                // field is left out.
                val alpn = endpoint.alpn?.split(',')?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?.takeIf { it.isNotEmpty() }
                if (alpn != null) {
                    putJsonArray("alpn") { alpn.forEach { add(it) } }
                }
                endpoint.fingerprint?.let {
                    putJsonObject("utls") {
                        put("enabled", true)
                        put("fingerprint", it)
                    }
                }
            }
        }
        put("connect_timeout", "10s")
    }

    fun parseVless(uri: String): VlessEndpoint? {
        val match = URI_REGEX.matchEntire(uri.trim()) ?: return null
        val uuid = match.groupValues[1]
        // Brackets are stripped so an IPv6 literal is stored bare.
        val host = match.groupValues[2].removePrefix("[").removeSuffix("]")
        val port = match.groupValues[3].toIntOrNull() ?: return null
        // The port must fit 1..65535.
        if (uuid.isEmpty() || host.isEmpty() || port !in 1..65535) return null

        val params = parseQuery(match.groupValues[4])
        val security = params["security"]?.lowercase() ?: "none"
        // Only the WebSocket transport is accepted. A missing type counts as tcp and is rejected.
        if ((params["type"]?.lowercase() ?: "tcp") != "ws") return null
        if (params["encryption"] != null && params["encryption"] != "none") return null
        // REALITY is rejected just below, so only security=tls ever yields a TLS outbound.
        val tls = security == "tls" || security == "reality"
        /* REALITY n'est pas supporté : ces URI sont rejetées. */
        if (security == "reality") return null

        // A path that does not start with "/" is replaced by "/" as a whole, not prefixed with
        // "/".
        val path = params["path"]?.let { if (it.startsWith("/")) it else "/" } ?: "/"
        return VlessEndpoint(
            uuid = uuid,
            host = host,
            port = port,
            tls = tls,
            sni = params["sni"] ?: params["host"],
            wsPath = path,
            hostHeader = params["host"],
            fingerprint = params["fp"],
            alpn = params["alpn"],
        )
    }

    private fun parseQuery(raw: String): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val out = mutableMapOf<String, String>()
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            // A pair without '=' maps to an empty value.
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
            // %-escape, which propagates out of parseVless and build. For a repeated key, the last
            // value wins.
            out[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return out
    }

    /** Port loopback libre (bind éphémère, relâché juste après). 20990 n'est qu'un filet. */
    private fun pickLoopbackPort(): Int = runCatching {
        // `use` closes the socket, releasing the port for the kernel to bind.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }.getOrElse { DEFAULT_CLASH_PORT }

    /** Secret aléatoire de l'API externe (18 octets, base64 URL sans padding). */
    private fun randomSecret(): String {
        // 18 bytes encode to exactly 24 base64 characters, so no padding is ever needed.
        val bytes = ByteArray(18)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
