/*
 * Runs account, order, bundle, device and usage jobs end to end through an AppController built on
 * the application's container, with a Platform whose only effect is recording opened URLs. Each
 * action is launched on a main-dispatcher scope, then the Robolectric main looper is pumped until
 * the controller's busy flag drops, so assertions read the state left once the coroutine has
 * finished. Tests steer the server through api (settleForTest, a restart) and read the outcome
 * from the controller, the vault, the secure store and ServerBus. The scope is cancelled after
 * each test.
 */
package cm.bouendji.vpn.net

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.stub.api.ApiServer
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.AuthForm
import cm.bouendji.vpn.ui.Platform
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.vpn.ServerBus
import cm.bouendji.vpn.vpn.TrafficTotals
import cm.bouendji.vpn.vpn.UsageMeter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Account, order, bundle and device jobs through AppController and AppContainer against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountApiTest : AppHost() {

    /**
     * URLs handed to Platform.openUrl, in order; the order test expects exactly two and compares
     * all but the first with the second order's checkout URL.
     */
    private val opened = mutableListOf<String>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope for the following
     * actions; Dispatchers.Main runs on the Robolectric main looper, which is why the helpers idle
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val container by lazy { ApplicationProvider.getApplicationContext<VpnApplication>().container }
    /**
     * Every Platform callback is a no-op except openUrl, and needsVpnConsent answers false.
     */
    private val c by lazy {
        AppController(container, scope, object : Platform {
            override fun share(text: String) = Unit
            override fun copy(label: String, text: String) = Unit
            override fun openUrl(url: String) { opened += url }
            override fun openVpnSettings() = Unit
            override fun needsVpnConsent() = false
            override fun requestNotifications() = Unit
            override fun pickOfflineFile() = Unit
            override fun toggleTunnel() = Unit
        })
    }

    /**
     * Stops coroutines the controller launched so none outlive the test.
     */
    @After
    fun cancelScope() = scope.cancel()

    /**
     * Polls done, idling the main looper for 50 ms and sleeping 5 ms per round, and fails with the
     * label once 20 s have passed; the sleep leaves time to work running on other threads.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "attente dépassée : $what" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /** Starts an action of the controller and waits until its coroutine is done. */
    private fun act(what: String, action: () -> Unit) {
        action()
        // Runs queued main-looper work first, so a coroutine the action posted to Dispatchers.Main
        // has started before busy is polled.
        ShadowLooper.idleMainLooper()
        until(what) { !c.busy }
    }

    /** Signs in (or registers); once signed in, also waits for the refresh that follows. */
    private fun signIn(register: Boolean, password: String = PASSWORD) {
        act("connexion") {
            c.authForm = AuthForm(register, 0, "Ndiaye", "Awa", "699 12 34 56", EMAIL, password)
            c.authenticate()
        }
        // A failed sign-in skips this wait, so the wrong-password case returns as soon as the
        // action ends.
        if (c.signedIn) until("profil") { c.me != null && !c.busy }
    }

    @Test
    fun registerEnrolsThenSignOutAndSignInWithServerMessage() {
        signIn(register = true)
        assertTrue(container.deviceAuth.isEnrolled)
        assertEquals("welcome", c.sheet)
        assertEquals("Awa Ndiaye", c.me!!.user.name)

        act("déconnexion") { c.logout() }
        assertEquals(Screen.AUTH, c.screen)
        // Both the controller flag and the API session must be cleared.
        assertFalse(c.signedIn || container.api.hasSession())

        signIn(register = false, password = "mauvais-mdp")
        // The text shown is the message the server sent back.
        assertEquals("E-mail ou mot de passe incorrect.", c.error)
        assertFalse(c.signedIn)

        signIn(register = false)
        assertEquals(Screen.HOME, c.screen)
    }

    @Test
    fun orderStatesThenPaidOrderBringsBundleIntoVaultAndServerList() {
        signIn(register = true)
        act("forfaits") { c.go(Screen.PLANS) }
        // Plans can arrive after busy drops, hence the extra wait.
        until("forfaits") { c.plans.isNotEmpty() }

        act("commande refusée") { c.startOrder() }
        // The first order is settled as failed before it is checked.
        api.settleForTest(c.order!!.orderId, "failed")
        act("paiement refusé") { c.checkOrder() }
        assertEquals("Le paiement a échoué. Tu peux réessayer.", c.error)

        act("commande") { c.startOrder() }
        val order = c.order!!
        assertEquals(listOf(order.checkout?.url), opened.drop(1))
        // The checkout page shows the order unpaid; opening it settles nothing.
        val page = OkHttpClient().newCall(Request.Builder().url(order.checkout!!.url!!).build()).execute()
            .use { it.body!!.string() }
        // Fetching the checkout page does not change the order's state.
        assertTrue(page.contains("En attente de paiement."))
        act("en attente") { c.checkOrder() }
        assertEquals("Paiement pas encore confirmé.", c.toast)
        assertFalse(c.hasConfiguration)

        api.settleForTest(order.orderId, "paid")
        act("payée") { c.checkOrder() }
        assertEquals("Accès activé.", c.toast)
        assertTrue(c.accessActive && c.hasConfiguration)
        val bundle = container.vault.read()!!
        assertEquals(3, bundle.configs.size)
        // Servers reach ServerBus asynchronously, so the count is awaited rather than asserted.
        until("serveurs") { ServerBus.servers.value.size == 3 }

        // Same revision: the server answers 304 to the ETag kept, the vault keeps its bundle.
        assertEquals(BundleFetch.NotModified, runBlocking { container.api.fetchBundle() })
        act("rafraîchissement") { c.refreshAll() }
        assertEquals(bundle, container.vault.read())
    }

    @Test
    fun rejectedSessionSendsBackToSignIn() {
        signIn(register = true)
        // A server that no longer knows the session answers 401.
        api.stop()
        // A fresh server has no record of the session, so the next authenticated call gets 401 and
        // the controller signs out.
        api = ApiServer().start()
        act("rafraîchissement") { c.refreshAll() }
        assertEquals(Screen.AUTH, c.screen)
        assertFalse(c.signedIn || container.api.hasSession())
    }

    @Test
    fun revokeAnotherDeviceThenThisOneIsRevoked() {
        signIn(register = true)
        // This phone comes back as a second device of the account: new keys, enrolled at sign-in.
        container.deviceAuth.forgetDevice()
        // Dropping the enrolment and deleting the keys makes the next sign-in enrol this phone as
        // a second device.
        container.deviceKeys.deleteAll()
        act("déconnexion") { c.logout() }
        signIn(register = false)
        until("appareils") { c.devices.size == 2 && !c.busy }

        // Revokes the device that is not this one.
        act("retrait") { c.revoke(c.devices.single { !it.current }) }
        assertEquals("Appareil retiré.", c.toast)
        assertEquals(listOf(true), c.devices.map { it.current })

        // Once this device is revoked too, the account still answers "me" and refuses the rest.
        act("retrait") { c.revoke(c.devices.single()) }
        assertEquals("Cet appareil a été retiré de ton compte.", c.error)
        act("rafraîchissement") { c.refreshAll() }
        // After its own revocation the device stays signed in, with deviceRevoked set.
        assertTrue(c.deviceRevoked && c.signedIn)
    }

    @Test
    fun consumedBundleReportKeepsFailuresAndTelemetryFeedsStats() {
        signIn(register = true)
        val known = UUID.randomUUID().toString()
        // Queues two ids for reporting, comma-separated: a random one and a literal one; only the
        // literal one remains after the refresh.
        container.secureStore.putString("offline.toReport", "$known,inconnu")
        val meter = UsageMeter(container.secureStore)
        // Records 1,000 bytes up, 3,000 down and 60 seconds, then flush sends them; the profile
        // stats must show those three values.
        meter.onTotals(TrafficTotals(1_000, 3_000), 60)
        runBlocking { meter.flush(container.api) }

        act("rafraîchissement") { c.refreshAll() }
        assertEquals("inconnu", container.secureStore.getString("offline.toReport"))
        act("profil") { c.go(Screen.PROFILE) }
        until("stats") { c.stats != null }
        assertEquals(listOf(1_000L, 3_000L, 60L), c.stats!!.run { listOf(bytesUp, bytesDown, seconds) })
    }

    private companion object {
        /**
         * Registration and the later sign-ins reuse these, so each sign-in matches the registered
         * account.
         */
        const val EMAIL = "awa@example.cm"
        const val PASSWORD = "motdepasse"
    }
}
