package cm.bouendji.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the system's TUN interface: under Robolectric `VpnService.Builder.establish()`
 * returns null, so this shadow hands the service the descriptor of a temporary file instead.
 * Use with `@Config(shadows = [ShadowTunBuilder::class])`.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
