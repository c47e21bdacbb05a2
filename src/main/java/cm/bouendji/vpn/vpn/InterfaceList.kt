package cm.bouendji.vpn.vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * Itérateur sur une liste fixe d'interfaces réseau, au format attendu par libbox.
 */
class InterfaceList(private val items: List<NetworkInterface>) :
    NetworkInterfaceIterator {
    private var position = 0

    override fun hasNext(): Boolean = position < items.size

    /**
     * No bounds check: calling past the end throws IndexOutOfBoundsException, so check hasNext
     * first.
     */
    override fun next(): NetworkInterface = items[position++]
}
