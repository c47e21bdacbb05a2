package cm.bouendji.vpn.offline

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Boîte de dépôt des lots `.bvpn` en attente d'import.
 */
object ImportInbox {

    /** Extension des fichiers de lot. */
    const val EXTENSION = "bvpn"

    private val _pending = MutableStateFlow<ByteArray?>(null)
    val pending: StateFlow<ByteArray?> = _pending.asStateFlow()

    /** Lit le contenu désigné par [uri] et le dépose. False si lecture impossible. */
    fun offer(resolver: ContentResolver, uri: Uri): Boolean {
        // A null stream or any read failure returns false.
        val bytes = runCatching {
            resolver.openInputStream(uri)?.use { stream ->
                // Lecture plafonnée à 256 Kio + 1 octet.
                val buffer = ByteArray(OfflineBundle.MAX_BYTES + 1)
                var read = 0
                // One read may return fewer bytes than asked, so loop until end of stream or a
                // full buffer. A 262145-byte result means the content was longer than 256 KiB.
                while (read < buffer.size) {
                    val n = stream.read(buffer, read, buffer.size - read)
                    if (n < 0) break
                    read += n
                }
                buffer.copyOf(read)
            }
        }.getOrNull() ?: return false
        // Replaces any content still pending.
        _pending.value = bytes
        return true
    }

    /** Retire et renvoie le contenu en attente. */
    fun take(): ByteArray? = _pending.value.also { _pending.value = null }
}
