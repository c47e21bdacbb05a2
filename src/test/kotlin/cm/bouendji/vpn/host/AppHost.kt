package cm.bouendji.vpn.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import cm.bouendji.vpn.offline.ImportInbox
import cm.bouendji.vpn.stub.api.ApiServer
import cm.bouendji.vpn.stub.keystore.AndroidKeyStoreProvider
import cm.bouendji.vpn.vpn.ServerBus
import cm.bouendji.vpn.vpn.TunnelState
import cm.bouendji.vpn.vpn.TunnelStateBus
import java.io.File
import java.security.Security
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * Host part shared by the run (LaunchAppTest) and the tests: the device Keystore stand-in is
 * registered before the application starts (class level, i.e. before Robolectric creates
 * VpnApplication), and each test gets a fresh Keystore, the API stand-in server, idle buses and,
 * when [vpnConsent] is set, the VPN consent already given.
 * Declare the activity rule with `@get:Rule(order = 1)` so that it starts after this one.
 */
abstract class AppHost(private val vpnConsent: Boolean = false) {

    /** The API stand-in of the current test (a fresh one per test). */
    protected lateinit var api: ApiServer

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreProvider.reset()
            TunnelStateBus.publish(TunnelState.STOPPED)
            ServerBus.setServers(emptyList())
            ImportInbox.take()
            if (vpnConsent) ShadowVpnService.setPrepareResult(null)
            api = ApiServer().start()
        }

        override fun after() {
            api.stop()
            AndroidKeyStoreProvider.reset()
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeyStore() {
            Security.removeProvider(AndroidKeyStoreProvider.NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }

        @JvmStatic
        @AfterClass
        fun removeKeyStore() = Security.removeProvider(AndroidKeyStoreProvider.NAME)
    }
}

/** Lets the main looper (splash delay, coroutines) and the IO threads run until [text] shows. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "« $text » n'apparaît pas :\n" + onRoot().printToString() }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** Draws the activity's window into target/screenshots/[name].png (needs @GraphicsMode(NATIVE)). */
fun ComponentActivity.savePng(name: String): File {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
