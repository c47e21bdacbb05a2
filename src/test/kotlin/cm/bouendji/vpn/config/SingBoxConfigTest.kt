package cm.bouendji.vpn.config

import java.time.Instant
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test

/** Règles du plan de tunnel : nœuds retenus, DNS, serveur préféré, échéances, URI VLESS. */
class SingBoxConfigTest {
    private val now = ms("2030-01-01T00:00:00Z")
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()
    private fun cfg(id: String, uri: String = "vless://u-$id@$id.cm:443?type=ws&security=tls",
                    expiresAt: String = "2030-02-01T00:00:00Z", session: Int = 3300) =
        BundleConfig(id, "Serveur $id", uri, expiresAt, maxSessionSeconds = session)
    private fun payload(vararg c: BundleConfig, expiresAt: String = "2030-03-01T00:00:00Z") =
        BundlePayload(1, "2030-01-01T00:00:00Z", expiresAt, c.toList())
    private fun build(p: BundlePayload, preferred: String? = null, dns: Boolean = true) =
        SingBoxConfig.build(p, now, exposeClashApi = false, preferredConfigId = preferred, dnsProtection = dns)!!
    private fun SingBoxConfig.TunnelPlan.tree() = Json.parseToJsonElement(json)
    private operator fun JsonElement.get(key: String) = jsonObject[key]!!
    private fun JsonElement.str(key: String) = this[key].jsonPrimitive.content
    private fun JsonElement.strings() = jsonArray.map { it.jsonPrimitive.content }

    @Test
    fun dnsGoesThroughTheProxyOnlyWithProtection() {
        val on = build(payload(cfg("a")), dns = true).tree()["dns"]
        assertEquals(listOf("dns-remote", "proxy"), listOf(on.str("final"), on["servers"].jsonArray[0].str("detour")))
        val off = build(payload(cfg("a")), dns = false).tree()["dns"]
        assertEquals(listOf("dns-local", "local"), listOf(off.str("final")) + off["servers"].jsonArray.map { it.str("type") })
    }

    @Test
    fun unknownPreferredServerFallsBackToAutoOrTheOnlyNode() {
        val two = build(payload(cfg("a"), cfg("b")), preferred = "inconnu")
        val selector = two.tree()["outbounds"].jsonArray[0]
        assertEquals(listOf("auto", "auto"), listOf(two.initialTag, selector.str("default")))
        assertEquals(listOf("auto", "n1", "n2"), selector["outbounds"].strings())
        val one = build(payload(cfg("a")), preferred = "inconnu")
        assertEquals("n1", one.initialTag)
        assertEquals(listOf("selector", "vless", "direct"), one.tree()["outbounds"].jsonArray.map { it.str("type") })
    }

    @Test
    fun unusableConfigsAreCountedAndNoneLeftGivesNoPlan() {
        val atNow = cfg("x", expiresAt = "2030-01-01T00:00:00Z")
        val unreadable = cfg("y", expiresAt = "bientôt")
        val p = payload(atNow, cfg("a"), unreadable, cfg("z", uri = "vless://u@z.cm:443?type=ws&security=reality"))
        val plan = build(p)
        assertEquals(3, plan.droppedExpired)
        assertEquals(listOf("a" to "n1"), plan.nodes.map { it.configId to it.tag })
        assertEquals(plan.nodes, SingBoxConfig.nodesOf(p, now))
        assertNull(SingBoxConfig.build(payload(atNow, unreadable), now))
    }

    @Test
    fun expiryIsTheEarliestAndReconnectKeepsAMinuteOfMargin() {
        val p = payload(cfg("a", session = 90), cfg("b", expiresAt = "2030-01-15T00:00:00Z"), expiresAt = "2030-01-10T00:00:00Z")
        val plan = build(p)
        assertEquals(ms("2030-01-10T00:00:00Z"), plan.expiresAtMs)
        assertEquals(60, plan.reconnectAfterSeconds)
        // An unreadable bundle expiry leaves the earliest config expiry.
        assertEquals(ms("2030-01-15T00:00:00Z"), build(p.copy(expiresAt = "?")).expiresAtMs)
    }

    @Test
    fun vlessUriOutsideWebSocketOrWithRealityIsRefused() {
        listOf("vless://u@h.cm:443", "vless://u@h.cm:65536?type=ws", "vless://u@h.cm:443?security=tls",
            "vless://u@h.cm:443?type=ws&encryption=aes-128-gcm", "vless://u@h.cm:443?type=ws&security=reality",
            "vmess://u@h.cm:443?type=ws").forEach { assertNull(it, SingBoxConfig.parseVless(it)) }
    }

    @Test
    fun vlessUriBecomesAWebSocketTlsOutbound() {
        val uri = "vless://uuid-1@[2001:db8::1]:8443?type=WS&security=tls&host=cdn.cm&path=ws&alpn=h2,%20,http/1.1&fp=chrome#Paris"
        val e = SingBoxConfig.parseVless(uri)!!
        assertEquals(listOf("2001:db8::1", "/", "cdn.cm"), listOf(e.host, e.wsPath, e.sni))
        val (withHost, bare) = build(payload(cfg("a", uri = uri), cfg("b"))).tree()["outbounds"].jsonArray
            .filter { it.str("type") == "vless" }
        assertEquals("cdn.cm", withHost["transport"]["headers"].str("Host"))
        val tls = withHost["tls"]
        assertEquals(listOf("cdn.cm", "chrome"), listOf(tls.str("server_name"), tls["utls"].str("fingerprint")))
        assertEquals(listOf("h2", "http/1.1"), tls["alpn"].strings())
        // Without sni, the certificate is checked against the server host and no Host header is sent.
        assertEquals("b.cm", bare["tls"].str("server_name"))
        assertFalse("headers" in bare["transport"].jsonObject)
    }
}
