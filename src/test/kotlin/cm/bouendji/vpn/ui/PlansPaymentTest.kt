/*
 * Drives the real MainActivity through job 7: Plans tab, a plan chosen, the order screen, checkout
 * opened, then the payment checked while pending and once settled as paid. openedUrl pops the last
 * intent started from the application's shadow, so each call reads a new intent. A second test
 * renders Bill alone in a Column and checks the card's height.
 */
package cm.bouendji.vpn.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.host.click
import cm.bouendji.vpn.host.tab
import cm.bouendji.vpn.host.waitForText
import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.screens.Bill
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.compose.ui.unit.dp

/**
 * Job 7 on the real MainActivity: Plans tab, a plan chosen, the order screen, the order created and
 * its checkout page opened, then the order-done screen checks the payment: pending first, then paid
 * once the billing verdict (test code only) says so.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PlansPaymentTest : AppHost() {

    /**
     * An empty compose rule, since the test launches the activity itself.
     */
    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    private val app: VpnApplication get() = ApplicationProvider.getApplicationContext()

    @Test
    fun choosePlanOrderOpenCheckoutThenPendingThenPaid() {
        // An account that has not paid, so the Plans flow ends in a new order.
        signedUpAccount(paid = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            ui.waitForText("Non protégé")
            ui.tab("Forfaits")
            ui.click("Labs Semaine")
            ui.click("Continuer · 500 FCFA")
            ui.waitForText("Commande")
            ui.waitForText("awa@example.cm")
            ui.click("Payer 500 FCFA")

            ui.waitForText("Commande créée.")
            val checkout = openedUrl()
            // The order id is the last path segment after /checkout/.
            val orderId = checkout.substringAfterLast("/checkout/")
            // The reference shown is the id's first eight characters uppercased, so an id starting
            // "ab12cd34-" shows "AB12CD34".
            ui.waitForText("Réf. ${orderId.take(8).uppercase()} · 500 FCFA")
            ui.click("Rouvrir la page de paiement")
            // openedUrl pops a new intent here, so reopening started a second intent with the same
            // URL.
            assertEquals(checkout, openedUrl())

            ui.click("Vérifier le paiement")
            ui.waitForText("Paiement pas encore confirmé.")
            // A pending payment keeps the order screen up.
            ui.waitForText("Commande créée.")

            // Settles the order server side before the second check.
            api.settleForTest(orderId, "paid")
            ui.click("Vérifier le paiement")
            ui.waitForText("Accès activé.")
            ui.click("Me connecter")
            // The plan name appears on Home only once the access has been refreshed.
            ui.waitForText("Labs Semaine") // Home's plan capsule: the access refreshed
        }
    }

    @Test
    fun planCardInAPlainColumnIsAsTallAsItsContentNotTheScreen() {
        val plan = ApiClient.PlanDto("p1", "Labs Semaine", 500, 7, 1, endpointTier = "standard", revision = 1)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Column { Bill(plan, selected = false, onSelect = {}) }
        }
        val card = ui.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).getBoundsInRoot()
        // Heights in root bounds are Dp, and the failure message shows the measured height.
        assertTrue("${card.bottom - card.top}", card.bottom - card.top < 150.dp)
    }

    /** The URL of the ACTION_VIEW intent the app started last (the checkout page). */
    private fun openedUrl(): String {
        // Fails when no activity was started since the last read.
        val intent = checkNotNull(shadowOf(app).nextStartedActivity) { "aucune page de paiement ouverte" }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URL must contain /checkout/; otherwise the check fails, showing the URL.
        return intent.dataString.orEmpty().also { check("/checkout/" in it) { it } }
    }

}
