/*
 * Drives the VPN tunnel under Robolectric the way the app does, and reads every outcome from
 * TunnelStateBus and ServerBus. Each tunnel test first writes a bundle straight into the
 * container's vault with storeConfigs, pointing each node at either the listening socket `live` or
 * the closed port `dead`. It then polls with await until the expected state appears. Two tests
 * work beside the tunnel: one sends UsageMeter reports to a one-shot HTTP handler on `live`, and
 * one feeds TunnelPlatform's default-interface monitor from shadowed ConnectivityManager networks.
 */
package cm.bouendji.vpn.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.config.BundleConfig
import cm.bouendji.vpn.config.BundlePayload
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.host.ShadowTunBuilder
import cm.bouendji.vpn.host.VpnServiceRunner
import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.AndroidPlatform
import cm.bouendji.vpn.ui.AppController
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Le tunnel tel que l'app le pilote : Platform.toggleTunnel et les relais du service. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnTunnelTest : AppHost(vpnConsent = true) {

    private val app = ApplicationProvider.getApplicationContext<VpnApplication>()
    private val runner = VpnServiceRunner()
    /**
     * Lazy, so the activity is built only by tests that touch the platform.
     */
    private val platform by lazy {
        AndroidPlatform(Robolectric.buildActivity(ComponentActivity::class.java).create().get())
    }
    /** Nœud qui répond : un ServerSocket local ; nœud muet : un port refermé. */
    private val live = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    /**
     * Binds an ephemeral loopback port and closes it at once, keeping only its number, so
     * connections to it find no listener.
     */
    private val dead = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).run { close(); localPort }

    @After
    fun tearDown() {
        // Closes the runner and the `live` socket after each test; `dead` is already closed.
        runner.close()
        live.close()
    }

    private fun storeConfigs(vararg ports: Int, expiresAt: Instant = Instant.now().plusSeconds(86_400)) {
        val configs = ports.mapIndexed { i, port ->
            BundleConfig("c${i + 1}", "Serveur ${i + 1}", "vless://u$i@127.0.0.1:$port?type=ws", expiresAt.toString())
        }
        app.container.vault.save(BundlePayload(1, Instant.now().toString(), expiresAt.toString(), configs))
    }

    private fun await(what: String, check: () -> Boolean) {
        // Every unmet check calls runner.deliver() and fails once 10 000 ms have passed. Otherwise
        // it sleeps 20 ms and checks again. The failure message carries the step name and the
        // bus's current state and detail.
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            runner.deliver()
            assertTrue("$what (${TunnelStateBus.state.value}: ${TunnelStateBus.detail.value})", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun connect() {
        platform.toggleTunnel()
        await("CONNECTED") { TunnelStateBus.state.value == TunnelState.CONNECTED }
    }

    private fun server(id: String) = ServerBus.servers.value.first { it.configId == id }

    @Test
    fun connectsOnThePreferredServerAndDisconnects() {
        // The preference is stored before the configs, and both configs use the same live port. So
        // c2 can win only through the preference, not through reachability.
        app.container.secureStore.putString("vpn.preferredServer", "c2")
        storeConfigs(live.localPort, live.localPort)
        connect()
        assertEquals("c2", ServerBus.active.value)

        platform.toggleTunnel()
        await("STOPPED") { TunnelStateBus.state.value == TunnelState.STOPPED }
        // Once stopped, no server is reported active.
        assertEquals(null, ServerBus.active.value)
    }

    @Test
    fun refusesToStartWithoutConfiguration() {
        platform.toggleTunnel()
        // The wait needs a non-null detail as well as STOPPED, so the assertion reads the
        // refusal's own text.
        await("refus") { TunnelStateBus.state.value == TunnelState.STOPPED && TunnelStateBus.detail.value != null }
        assertTrue(TunnelStateBus.detail.value!!.startsWith("Aucune configuration"))
    }

    @Test
    fun choosingAServerSwitchesTheRunningSelector() {
        storeConfigs(live.localPort, live.localPort)
        connect()
        // With no stored preference, c1 becomes active.
        assertEquals("c1", ServerBus.active.value)

        VpnTunnelService.select(app, "c2")
        await("bascule vers c2") { ServerBus.active.value == "c2" }
    }

    @Test
    fun latencyGoesThroughTheEngineWhenConnectedAndDirectWhenStopped() {
        // c1 answers and c2 is the dead port. The probe expects OK for c1 and FAILED for c2, first
        // through the tunnel and again with DIRECT after stopping.
        storeConfigs(live.localPort, dead)
        connect()
        VpnTunnelService.probe(app)
        await("mesure dans le tunnel") { server("c2").probe == ProbeState.FAILED && server("c1").probe == ProbeState.OK }
        assertEquals(ProbeMethod.TUNNEL, server("c1").method)

        platform.toggleTunnel()
        await("STOPPED") { TunnelStateBus.state.value == TunnelState.STOPPED }
        // A new AppController on Dispatchers.Default runs testLatency while the tunnel is stopped.
        val controller = AppController(app.container, CoroutineScope(Dispatchers.Default), platform)
        controller.testLatency()
        await("mesure directe") { server("c1").method == ProbeMethod.DIRECT && server("c2").method == ProbeMethod.DIRECT }
        assertEquals(ProbeState.OK, server("c1").probe)
        assertEquals(ProbeState.FAILED, server("c2").probe)
    }

    @Test
    fun expiryStopsTheTunnel() {
        // The expiry is only 2 s ahead, well inside await's 10 s. After reaching
        // SUBSCRIPTION_EXPIRED the vault must also be empty.
        storeConfigs(live.localPort, expiresAt = Instant.now().plusSeconds(2))
        connect()
        await("SUBSCRIPTION_EXPIRED") { TunnelStateBus.state.value == TunnelState.SUBSCRIPTION_EXPIRED }
        assertTrue(app.container.vault.isEmpty())
    }

    @Test
    fun aFailedFlushKeepsItsReportsForTheNextOne() {
        val meter = UsageMeter(app.container.secureStore)
        // One report (c1, ok, 42 ms). The first flush aims at the dead port, and the later request
        // body must still contain this report.
        meter.report("c1", true, 42)
        fun api(port: Int) = app.container.run {
            ApiClient("http://127.0.0.1:$port", BrandTokens.appId, deviceAuth, deviceKeys, secureStore)
        }
        runBlocking { meter.flush(api(dead)) }

        var body = ""
        val server = thread {
            // A one-shot HTTP handler reads header lines up to the blank line. It takes
            // Content-Length without regard to case and loops read() until that many chars arrive,
            // because one read may return fewer. It then answers 204 with Connection: close.
            live.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }.toList()
                val length = headers.first { it.startsWith("Content-Length:", true) }.substringAfter(':').trim().toInt()
                body = String(CharArray(length).also { var n = 0; while (n < length) n += input.read(it, n, length - n) })
                socket.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
        runBlocking { meter.flush(api(live.localPort)) }
        // Joining makes `body` final before the assertion, which also prints it as the failure
        // message.
        server.join()
        assertTrue(body, body.contains("{\"configId\":\"c1\",\"ok\":true,\"latencyMs\":42}"))
    }

    @Test
    fun losingTheOtherNetworkKeepsTheDefaultInterface() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Takes the first two networks of the shadowed ConnectivityManager. Both get INTERNET and
        // NOT_VPN, with interface names wlan0 and rmnet0.
        val (wifi, mobile) = cm.allNetworks
        for ((network, name) in listOf(wifi to "wlan0", mobile to "rmnet0")) {
            shadowOf(cm).setNetworkCapabilities(network, NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build())
            shadowOf(cm).setLinkProperties(network, LinkProperties().apply { interfaceName = name })
        }
        val names = mutableListOf<String>()
        TunnelPlatform(app, { true }, -1).startDefaultInterfaceMonitor(object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                names += interfaceName
            }
        })
        // The monitor must have registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        shadowOf(cm).removeNetwork(mobile)
        callback.onLost(mobile)
        // Losing rmnet0 adds no update, so only the initial wlan0 report is present.
        assertEquals(listOf("wlan0"), names)
        shadowOf(cm).removeNetwork(wifi)
        callback.onLost(wifi)
        // Losing wlan0 as well reports an empty interface name: ["wlan0", ""].
        assertEquals(listOf("wlan0", ""), names)
    }
}
