/*
 * Exposes a fixed string list to libbox as a one-pass StringIterator whose len ignores the cursor.
 */
package cm.bouendji.vpn.vpn

import io.nekohasekai.libbox.StringIterator

class StringList(private val items: List<String>) : StringIterator {
    private var position = 0

    override fun len(): Int = items.size
    override fun hasNext(): Boolean = position < items.size
    override fun next(): String = items[position++]
}
