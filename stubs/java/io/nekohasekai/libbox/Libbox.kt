// Stand-in for libbox's entry points and command server (the sing-box engine's gomobile binding, a
// native Go library that cannot be had here). It carries no packets. The command server reads the
// configuration JSON it is given, opens the TUN through the platform interface and answers the
// local clash API on the configuration's `external_controller`: switch of a selector, delay of an
// outbound (a TCP connect to the server and port the configuration gives that outbound), current
// outbound of a group, traffic totals (0: nothing goes through it). It binds only the controller
// address of the configuration and connects only to the configuration's servers.
package io.nekohasekai.libbox

import java.io.BufferedReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

object Libbox {
    /** Chargement de la bibliothèque : rien à charger ici. */
    @JvmStatic fun touch() {}

    @JvmStatic fun version(): String = "stand-in"

    /** Le substitut n'écrit aucun fichier : les répertoires donnés ne servent pas. */
    @JvmStatic fun setup(options: SetupOptions) {}

    @JvmStatic fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface): CommandServer =
        CommandServer(platform)
}

class CommandServer internal constructor(private val platform: PlatformInterface) {

    private var api: ServerSocket? = null
    private var secret = ""
    /** Membres de chaque groupe (selector, urltest), par tag. */
    private var groups = mapOf<String, List<String>>()
    private var selectors = setOf<String>()
    /** Serveur et port de chaque outbound qui en a un, par tag. */
    private var servers = mapOf<String, Pair<String, Int>>()
    private val now = ConcurrentHashMap<String, String>()

    /** Socket de commande pour les clients de l'app : cette app n'en a pas. */
    fun start() {}

    fun startOrReloadService(config: String, options: OverrideOptions) {
        closeService()
        now.clear()
        val root = JSONObject(config)
        val groups = mutableMapOf<String, List<String>>()
        val selectors = mutableSetOf<String>()
        val servers = mutableMapOf<String, Pair<String, Int>>()
        val outbounds = root.optJSONArray("outbounds")
        for (i in 0 until (outbounds?.length() ?: 0)) {
            val outbound = outbounds!!.getJSONObject(i)
            val tag = outbound.optString("tag")
            val members = outbound.optJSONArray("outbounds")
            if (members != null) {
                groups[tag] = List(members.length()) { members.getString(it) }
                if (outbound.optString("type") == "selector") selectors += tag
                // A urltest group starts on its first member, a selector on its default.
                now[tag] = outbound.optString("default").ifEmpty { groups.getValue(tag).first() }
            } else if (outbound.has("server")) {
                servers[tag] = outbound.getString("server") to outbound.optInt("server_port")
            }
        }
        this.groups = groups; this.selectors = selectors; this.servers = servers
        val inbounds = root.optJSONArray("inbounds")
        for (i in 0 until (inbounds?.length() ?: 0)) {
            if (inbounds!!.getJSONObject(i).optString("type") == "tun") platform.openTun(TunOptions())
        }
        val clash = root.optJSONObject("experimental")?.optJSONObject("clash_api") ?: return
        val controller = clash.optString("external_controller")
        secret = clash.optString("secret")
        val socket = ServerSocket(
            controller.substringAfterLast(':').toInt(), 50,
            InetAddress.getByName(controller.substringBeforeLast(':')),
        )
        api = socket
        thread(isDaemon = true, name = "clash-api") {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { answer(it) } }
            }
        }
    }

    fun closeService() {
        api?.close()
        api = null
    }

    fun close() = closeService()

    /** Une requête HTTP/1.1 par connexion, puis fermeture. */
    private fun answer(socket: Socket) {
        val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val (method, target) = input.readLine().orEmpty().split(' ').let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = readBody(input, headers["content-length"]?.toIntOrNull() ?: 0)
        val (code, reply) = if (secret.isNotEmpty() && headers["authorization"] != "Bearer $secret") {
            401 to message("Unauthorized")
        } else {
            route(method, target.substringBefore('?'), query(target.substringAfter('?', "")), body)
        }
        val bytes = reply.toByteArray()
        val out = socket.getOutputStream()
        out.write(("HTTP/1.1 $code ${if (code < 300) "OK" else "Error"}\r\n" +
            "Content-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n")
            .toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: String): Pair<Int, String> {
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        return when {
            method == "GET" && parts == listOf("connections") ->
                200 to JSONObject().put("uploadTotal", 0).put("downloadTotal", 0).toString()
            parts.size == 2 && parts[0] == "proxies" && method == "PUT" -> select(parts[1], JSONObject(body).optString("name"))
            parts.size == 2 && parts[0] == "proxies" && method == "GET" -> now[parts[1]]
                ?.let { 200 to JSONObject().put("name", parts[1]).put("now", it).toString() }
                ?: (404 to message("Resource not found"))
            parts.size == 3 && parts[0] == "proxies" && parts[2] == "delay" && method == "GET" ->
                delay(parts[1], query["timeout"]?.toIntOrNull() ?: 5000)
            else -> 404 to message("Resource not found")
        }
    }

    private fun select(group: String, tag: String): Pair<Int, String> {
        if (group !in selectors) return 400 to message("Must be a Selector")
        if (tag !in groups.getValue(group)) return 400 to message("Selector update error: not found")
        now[group] = tag
        return 204 to ""
    }

    /** Délai d'un outbound : durée d'une connexion TCP à son serveur. */
    private fun delay(tag: String, timeoutMs: Int): Pair<Int, String> {
        val (host, port) = servers[tag] ?: return 404 to message("Resource not found")
        return runCatching {
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                ((System.nanoTime() - start) / 1_000_000).toInt()
            }
        }.fold({ 200 to JSONObject().put("delay", it).toString() }, { 504 to message("Timeout") })
    }

    private fun readBody(input: BufferedReader, length: Int): String {
        val chars = CharArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(chars, read, length - read)
            if (n < 0) break
            read += n
        }
        return String(String(chars, 0, read).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
    }

    private fun query(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun message(text: String) = JSONObject().put("message", text).toString()
}
