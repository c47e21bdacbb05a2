// Stand-in for the platform types of libbox (the sing-box engine's gomobile binding, a native Go
// library that cannot be had here): the interfaces the app implements and the plain types they
// name, with only the members the app's code calls or overrides.
package io.nekohasekai.libbox

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun localDNSTransport(): LocalDNSTransport?
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)
    fun startNeighborMonitor(listener: NeighborUpdateListener?)
    fun closeNeighborMonitor(listener: NeighborUpdateListener?)
    fun registerMyInterface(name: String?)
    fun checkPlatformShell()
    fun usePlatformBridge(): Boolean
    fun createBridge(options: BridgeOptions?): BridgeSession
    fun sendNotification(notification: Notification?)
    fun cancelNotification(identifier: String?, typeID: Int)
    fun openTun(options: TunOptions): Int
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?, sourcePort: Int,
        destinationAddress: String?, destinationPort: Int,
    ): ConnectionOwner
    fun getInterfaces(): NetworkInterfaceIterator
    fun includeAllNetworks(): Boolean
    fun underNetworkExtension(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun useProcFS(): Boolean
    fun usePlatformShell(): Boolean
    fun tailscaleHostname(): String
    fun readSystemSSHHostKey(): String
    fun lookupUser(username: String?): PlatformUser
    fun openShellSession(
        user: PlatformUser?, command: String?, environ: StringIterator?,
        term: String?, rows: Int, cols: Int,
    ): ShellSession
    fun lookupSFTPServer(): String
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus?
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String?)
    fun connectSSHAgent(): Int
    fun triggerNativeCrash()
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

/** Une interface réseau telle que la plateforme la décrit au moteur. */
class NetworkInterface {
    var index = 0
    var name = ""
    var mtu = 0
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var gateway: StringIterator? = null
    var flags = 0
    var type = 0
    var metered = false
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0
    var debug = false
    var appVersion = ""
}

class OverrideOptions
/**
 * This class is empty here, unlike libbox's TunOptions, which describes the tunnel to build, such
 * as its MTU and addresses.
 */
class TunOptions
class SystemProxyStatus
class WIFIState
class BridgeOptions
class Notification
class ConnectionOwner
class PlatformUser
interface BridgeSession
interface ShellSession
interface LocalDNSTransport
interface NeighborUpdateListener
interface NetworkQualityTestHandler
interface STUNTestHandler
interface OpenVPNEndpointStatusIterator
