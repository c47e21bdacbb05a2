/*
 * Runs a libbox command server as the tunnel engine and drives it through its local clash-style
 * HTTP API. start sets libbox up once, closes any previous server, then builds and starts a new
 * one from the request's config and tunnel descriptor. Only after that succeeds does it store the
 * server, the API port and the secret. The outbound, latency and traffic methods read that port
 * and secret, fail while the port is 0, and send their HTTP requests through clash. stop and every
 * new start release the stored server through stopInternal.
 */
package cm.bouendji.vpn.vpn

import android.content.Context
import android.util.Log
import cm.bouendji.vpn.BuildConfig
import cm.bouendji.vpn.config.SingBoxConfig
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Moteur tunnel fondé sur libbox (sing-box 1.14.3).
 *
 * Le service est lancé via `Libbox.newCommandServer(handler, platform)` puis
 * `start()` et `startOrReloadService(config, OverrideOptions())`, la
 * configuration étant passée en mémoire.
 *
 * La bascule de sortie ([selectOutbound]), la mesure de latence
 * ([measureDelayMs]), la sortie active ([currentOutbound]) et les totaux de
 * trafic ([trafficTotals]) passent par l'API clash locale.
 */
class LibboxTunnelEngine(private val context: Context) : TunnelEngine {

    override val name: String = "libbox-1.14.3"

    /**
     * Holds a server only after its start succeeded; null means nothing to close.
     */
    private var server: CommandServer? = null
    /**
     * Set by start from the request, with 0 when the request gives no port; every control method
     * fails through require while it is 0.
     */
    private var clashPort = 0
    private var clashSecret = ""
    /**
     * Makes ensureSetup call Libbox.setup at most once for each engine instance.
     */
    private var setupDone = false

    /**
     * Any exception or error thrown while asking libbox for its version counts as unavailable, as
     * does a blank version.
     */
    override val isAvailable: Boolean
        get() = runCatching { Libbox.version().isNotBlank() }.getOrDefault(false)

    override suspend fun start(request: TunnelRequest): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                ensureSetup()
                // Closing the old server before building a new one means at most one server is
                // held at a time.
                stopInternal()
                val platform = TunnelPlatform(context, request.protect, request.tun.fd)
                val instance = Libbox.newCommandServer(handler(request), platform)
                try {
                    instance.start()
                    instance.startOrReloadService(request.configJson, OverrideOptions())
                } catch (error: Throwable) {
                    // A server that failed to start is never stored, so it is closed here.
                    runCatching { instance.closeService() }
                    runCatching { instance.close() }
                    throw error
                }
                // Nothing is stored if the calls above throw, so a failed start leaves port and
                // secret as they were.
                server = instance
                clashPort = request.clashApiPort ?: 0
                clashSecret = request.clashApiSecret ?: ""
            }
        }

    override suspend fun stop() = withContext(Dispatchers.IO) { stopInternal() }

    override suspend fun selectOutbound(tag: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The group path is always SingBoxConfig.SELECTOR_TAG. JSONObject.quote keeps
                // quotes or backslashes in the tag from breaking the JSON body.
                require(clashPort != 0) { "API de contrôle indisponible : bascule impossible." }
                clash("PUT", "/proxies/${SingBoxConfig.SELECTOR_TAG}",
                    "{\"name\":${JSONObject.quote(tag)}}")
                Unit
            }
        }

    override suspend fun measureDelayMs(tag: String, probeUrl: String, timeoutMs: Int): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                require(clashPort != 0) { "API de contrôle indisponible : mesure impossible." }
                val encodedUrl = URLEncoder.encode(probeUrl, "UTF-8")
                val reply = clash("GET", "/proxies/$tag/delay?timeout=$timeoutMs&url=$encodedUrl", null)
                // A reply without a "delay" field yields -1, which the next check turns into a
                // failure carrying the raw reply.
                val delay = JSONObject(reply).optInt("delay", -1)
                require(delay >= 0) { "Mesure illisible : $reply" }
                delay
            }
        }

    override suspend fun currentOutbound(group: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                require(clashPort != 0) { "API de contrôle indisponible." }
                val reply = clash("GET", "/proxies/$group", null)
                // optString yields "" when "now" is absent, which the next check rejects.
                val now = JSONObject(reply).optString("now")
                require(now.isNotEmpty()) { "Groupe sans sortie active." }
                now
            }
        }

    override suspend fun trafficTotals(): Result<TrafficTotals> =
        withContext(Dispatchers.IO) {
            runCatching {
                require(clashPort != 0) { "API de contrôle indisponible." }
                // optLong yields 0 for a missing total, so an incomplete reply still succeeds with
                // zeros.
                val reply = JSONObject(clash("GET", "/connections", null))
                TrafficTotals(
                    reply.optLong("uploadTotal"),
                    reply.optLong("downloadTotal"),
                )
            }
        }

    // region Implémentation

    private fun stopInternal() {
        val server = server ?: return
        // Clearing the field first means a second call returns at once, even if closing below
        // throws.
        this.server = null
        // Failures are only logged, so stop and start never fail because the old server would not
        // close.
        runCatching { server.closeService() }.onFailure { Log.w(TAG, "closeService : ${it.message}") }
        runCatching { server.close() }.onFailure { Log.w(TAG, "close : ${it.message}") }
    }

    /** Initialise libbox une seule fois (répertoires de base, de travail et temporaire). */
    private fun ensureSetup() {
        if (setupDone) return
        val base = context.filesDir
        // An existing directory is kept; the result of mkdirs is not checked.
        val work = File(base, "sing-box").apply { mkdirs() }
        Libbox.setup(SetupOptions().apply {
            basePath = base.absolutePath
            workingPath = work.absolutePath
            tempPath = context.cacheDir.absolutePath
            fixAndroidStack = true
            logMaxLines = 300
            debug = false
            appVersion = BuildConfig.VERSION_NAME
        })
        setupDone = true
    }

    /** @param body JSON complet pour `PUT`, `null` pour `GET`. */
    private fun clash(method: String, path: String, body: String? = null): String {
        // Always loopback, on the port recorded by the last successful start.
        val url = URL("http://127.0.0.1:$clashPort$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 3_000
            readTimeout = 8_000
            // With an empty secret no Authorization header is sent.
            if (clashSecret.isNotEmpty()) {
                setRequestProperty("Authorization", "Bearer $clashSecret")
            }
        }
        try {
            if (body != null) {
                // Only a non-null body turns on output, so GET requests send nothing.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // A non-2xx reply is read from the error stream, which may be null; orEmpty then gives
            // "".
            val reply = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Any non-2xx code throws, and the message keeps at most the first 180 characters of
            // the reply.
            check(code in 200..299) { "API de contrôle : HTTP $code ${reply.take(180)}" }
            return reply
        } finally {
            // Runs on every path, including when the check above throws.
            connection.disconnect()
        }
    }

    private fun handler(request: TunnelRequest) = object : CommandServerHandler {
        // A stop coming from the engine itself is reported to the caller as fatal through
        // request.onFatal.
        override fun serviceStop() { request.onFatal("Le moteur a arrêté le service.") }
        override fun serviceReload() { Log.i(TAG, "rechargement demandé par le moteur") }
        override fun getSystemProxyStatus(): SystemProxyStatus? = null
        override fun setSystemProxyEnabled(isEnabled: Boolean) {
            throw UnsupportedOperationException("Proxy système non géré par cette application.")
        }
        override fun writeDebugMessage(message: String?) { Log.d(TAG, message.orEmpty()) }
        // Returns -1 on every call, whatever the engine asks.
        override fun connectSSHAgent(): Int = -1
        override fun triggerNativeCrash() { throw IllegalStateException("Plantage natif demandé par le moteur.") }
    }

    // endregion

    companion object {
        private const val TAG = "LibboxEngine"
    }
}
