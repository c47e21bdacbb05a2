package cm.bouendji.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.TunOptions

import java.net.NetworkInterface
import java.util.Collections

/**
 * Plateforme système du tunnel, implémentant l'interface du moteur pour Android.
 *
 *  - tunFd          : le descripteur du tun, renvoyé tel quel par [openTun].
 *  - protect        : protège un socket sortant du moteur pour qu'il ne repasse pas dans le tunnel.
 *  - surveillance de l'interface par défaut : à partir de [ConnectivityManager], ce qui
 *    permet au moteur de rebasculer les connexions quand on passe Wi-Fi ↔ données.
 */
class TunnelPlatform(
    private val context: Context,
    private val protect: (Int) -> Boolean,
    private val tunFd: Int,
) : PlatformDefaults {

    private companion object {
        // Constantes POSIX de netdevice.
        const val IFF_UP = 0x1
        const val IFF_RUNNING = 0x40
        const val IFF_MULTICAST = 0x1000
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /** The network last announced to the engine as the default one. */
    private var published: Network? = null

    override fun openTun(options: TunOptions): Int = tunFd

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        // With no listener or no ConnectivityManager nothing is registered, and close then does
        // nothing.
        listener ?: return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // A usable network reaches the Internet and is not itself a VPN.
        fun usable(n: Network): Boolean {
            val caps = cm.getNetworkCapabilities(n)
            return caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = publish(listener, cm, network)
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                publish(listener, cm, network)

            // Only the loss of the published network changes the default: another usable network
            // still up takes its place, or the default is cleared when none is left.
            override fun onLost(network: Network) {
                if (network != published) return
                publish(listener, cm, cm.allNetworks.firstOrNull { n -> n != network && usable(n) })
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        // Annonce le réseau déjà présent avant de s'abonner : on lit l'état actuel de façon
        // synchrone, pour que le moteur dispose tout de suite d'une interface par défaut.
        cm.allNetworks.firstOrNull { n -> usable(n) }?.let { n -> publish(listener, cm, n) }

        // Registered after the synchronous publish, so onAvailable may announce the same network a
        // second time.
        cm.registerNetworkCallback(request, callback)
        networkCallback = callback
    }

    private fun publish(listener: InterfaceUpdateListener, cm: ConnectivityManager, network: Network?) {
        published = network
        val lp = network?.let { cm.getLinkProperties(it) }
        val name = lp?.interfaceName
        if (name.isNullOrEmpty()) {
            // An empty name with index -1 tells the engine there is no default interface.
            listener.updateDefaultInterface("", -1, false, false)
        } else {
            // The index is -1 when the lookup returns null or throws.
            val index = runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() ?: -1
            val caps = cm.getNetworkCapabilities(network)
            // Expensive is true only when capabilities are known and lack NOT_METERED; null
            // capabilities count as not expensive.
            val expensive = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
            listener.updateDefaultInterface(name, index, expensive, false)
        }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        val cb = networkCallback ?: return
        // Cleared before unregistering, so a second close is a no-op even if unregistering throws.
        networkCallback = null
        runCatching {
            context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
        }
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // Point d'appel : le moteur passe le socket sortant ici → on le protège de la boucle de
        // routage du tunnel.
        if (!protect(fd)) throw IllegalStateException("protect($fd) a été refusé par le système.")
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Liste les interfaces actives (hors loopback et tun) ayant au moins une adresse
        // routable ; une entrée fraîche est construite à chaque appel.
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        val found = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrDefault(emptyList())
        for (iface in found) {
            if (!runCatching { iface.isUp }.getOrDefault(false)) continue
            val name = runCatching { iface.name }.getOrNull() ?: continue
            // Names starting with "tun" are skipped so the tunnel's own interface is never
            // reported.
            if (name.startsWith("lo") || name.startsWith("tun")) continue
            val addrs = runCatching { iface.interfaceAddresses }.getOrDefault(emptyList())
            val literals = addrs.mapNotNull { ia ->
                val a = ia.address
                if (a == null || a.isLoopbackAddress || a.isLinkLocalAddress) null
                else a.hostAddress?.substringBefore('%')?.let { "$it/${ia.networkPrefixLength}" }
            }
            // An interface whose only addresses are loopback or link-local is not listed.
            if (literals.isEmpty()) continue
            var flags = IFF_UP or IFF_RUNNING
            if (runCatching { iface.supportsMulticast() }.getOrDefault(false)) flags = flags or IFF_MULTICAST
            result.add(
                io.nekohasekai.libbox.NetworkInterface().apply {
                    // If reading fails, the index falls back to 0 and the MTU to 1500.
                    this.index = runCatching { iface.index }.getOrDefault(0)
                    this.name = name
                    mtu = runCatching { iface.mtu }.getOrDefault(1500)
                    addresses = StringList(literals)
                    this.dnsServer = StringList(emptyList())
                    gateway = StringList(emptyList())
                    this.flags = flags
                    this.type = interfaceType(name)
                    metered = false
                },
            )
        }
        return InterfaceList(result)
    }

    /** Heuristique, par nom d'interface Android, du type de connexion libbox. */
    private fun interfaceType(name: String): Int = when {
        // Any name matching none of these prefixes gets type 3.
        name.startsWith("wlan") -> 0
        name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") -> 1
        name.startsWith("eth") -> 2
        else -> 3
    }
}
