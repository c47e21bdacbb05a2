package cm.bouendji.vpn.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.offline.ImportInbox
import cm.bouendji.vpn.stub.api.ApiServer
import cm.bouendji.vpn.stub.keystore.AndroidKeyStoreProvider
import cm.bouendji.vpn.vpn.ServerBus
import cm.bouendji.vpn.vpn.TunnelState
import cm.bouendji.vpn.vpn.TunnelStateBus
import java.io.File
import java.security.Security
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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

    /**
     * Signs up an account through the app's ApiClient (enrolment first) with the onboarding done;
     * with [paid], an order of the first plan is settled paid (test-only billing verdict), so the
     * app's boot refresh fetches the bundle.
     */
    protected fun signedUpAccount(paid: Boolean) = runBlocking {
        val app = ApplicationProvider.getApplicationContext<VpnApplication>()
        val client = app.container.api
        client.enroll("Robolectric", "1.0.0-beta.2")
        client.register(BrandTokens.appId, "awa@example.cm", "motdepasse", "Awa Ndiaye", "+237699123456", "fr", "")
        if (paid) {
            val plan = client.plans().items.first()
            val order = client.createOrder(plan.id, plan.revision)
            api.settleForTest(order.orderId, "paid")
            client.order(order.orderId, true)
        }
        app.container.secureStore.putString("ui.onboarded", "1")
    }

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

/**
 * Lets the main looper (splash delay, coroutines) and the IO threads run until [text] shows;
 * [whileWaiting] runs before each turn of the looper.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000, whileWaiting: () -> Unit = {}) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "« $text » n'apparaît pas :\n" + onRoot().printToString() }
        whileWaiting()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

/** Clicks the text [text] once it shows, scrolled into view where its column scrolls. */
fun ComposeTestRule.click(text: String) {
    waitForText(text)
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Opens the tab labelled [label]. */
fun ComposeTestRule.tab(label: String) {
    waitForText(label)
    onNode(hasText(label) and isSelectable()).performClick()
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
