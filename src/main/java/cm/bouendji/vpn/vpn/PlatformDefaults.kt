/*
 * Gives libbox's PlatformInterface a default body for each method declared here, so an
 * implementing class overrides only what it needs. The defaults fall into three kinds: monitors,
 * notifications and cache hooks that do nothing; queries that answer null, false or a fixed value;
 * and services such as TUN, interface listing, shell or SSH that throw
 * UnsupportedOperationException until overridden.
 */
package cm.bouendji.vpn.vpn

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

/**
 * Implémentations par défaut neutres de PlatformInterface : les méthodes
 * sans usage sont inertes ou lèvent UnsupportedOperationException.
 */
internal interface PlatformDefaults : PlatformInterface {

    override fun autoDetectInterfaceControl(fd: Int) {}

    override fun clearDNSCache() {}

    /**
     * Answers null instead of throwing, as localDNSTransport below does.
     */
    override fun readWIFIState(): WIFIState? = null

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {}

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {}

    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {}

    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {}

    override fun registerMyInterface(name: String?) {}

    /**
     * Throws rather than returning, so any call reports that no platform shell is offered; this
     * matches usePlatformShell answering false.
     */
    override fun checkPlatformShell() {
        throw UnsupportedOperationException("Shell de plateforme non pris en charge.")
    }

    override fun usePlatformBridge(): Boolean = false

    override fun createBridge(options: BridgeOptions?): BridgeSession =
        throw UnsupportedOperationException("Bridge non pris en charge.")

    override fun sendNotification(notification: Notification?) {}

    override fun cancelNotification(identifier: String?, typeID: Int) {}

    /**
     * A class that really builds a tunnel must override this, since the default throws and never
     * yields a file descriptor.
     */
    override fun openTun(options: TunOptions): Int =
        throw UnsupportedOperationException("Aucun TUN fourni.")

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?, sourcePort: Int,
        destinationAddress: String?, destinationPort: Int,
    ): ConnectionOwner =
        throw UnsupportedOperationException("Recherche du propriétaire de connexion non armée.")

    /**
     * Throws unless overridden; an override can return an InterfaceList wrapping the device's
     * interfaces.
     */
    override fun getInterfaces(): NetworkInterfaceIterator =
        throw UnsupportedOperationException("Énumération des interfaces non fournie.")

    override fun includeAllNetworks(): Boolean = false

    override fun underNetworkExtension(): Boolean = false

    /**
     * The only flag here that defaults to true; it goes with autoDetectInterfaceControl above,
     * whose default ignores the descriptor it receives.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun useProcFS(): Boolean = false

    override fun usePlatformShell(): Boolean = false

    override fun tailscaleHostname(): String = ""

    /**
     * This method and each one after it throw, so the SSH, user and SFTP services stay off unless
     * a class overrides them.
     */
    override fun readSystemSSHHostKey(): String =
        throw UnsupportedOperationException("Clé d'hôte SSH non gérée.")

    override fun lookupUser(username: String?): PlatformUser =
        throw UnsupportedOperationException("Utilisateurs de plateforme non pris en charge.")

    override fun openShellSession(
        user: PlatformUser?, command: String?, environ: StringIterator?,
        term: String?, rows: Int, cols: Int,
    ): ShellSession =
        throw UnsupportedOperationException("Session shell non prise en charge.")

    override fun lookupSFTPServer(): String =
        throw UnsupportedOperationException("SFTP non pris en charge.")
}
