package cm.bouendji.vpn.ui

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.host.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 7 on the real MainActivity: Plans tab, a plan chosen, the order screen, the order created and
 * its checkout page opened, then the order-done screen checks the payment: pending first, then paid
 * once the billing verdict (test code only) says so.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PlansPaymentTest : AppHost() {

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    private val app: VpnApplication get() = ApplicationProvider.getApplicationContext()

    /** Signed-in account without a plan, made through the API stand-in. */
    private fun freeAccount() = runBlocking {
        val client = app.container.api
        client.enroll("Robolectric", "1.0.0-beta.2")
        client.register(BrandTokens.appId, "awa@example.cm", "motdepasse", "Awa Ndiaye", "+237699123456", "fr", "")
        app.container.secureStore.putString("ui.onboarded", "1")
    }

    @Test
    fun choosePlanOrderOpenCheckoutThenPendingThenPaid() {
        freeAccount()
        ActivityScenario.launch(MainActivity::class.java).use {
            ui.waitForText("Non protégé")
            tab("Forfaits")
            click("Labs Semaine")
            click("Continuer · 500 FCFA")
            ui.waitForText("Commande")
            ui.waitForText("awa@example.cm")
            click("Payer 500 FCFA")

            ui.waitForText("Commande créée.")
            val checkout = openedUrl()
            val orderId = checkout.substringAfterLast("/checkout/")
            ui.waitForText("Réf. ${orderId.take(8).uppercase()} · 500 FCFA")
            click("Rouvrir la page de paiement")
            assertEquals(checkout, openedUrl())

            click("Vérifier le paiement")
            ui.waitForText("Paiement pas encore confirmé.")
            ui.waitForText("Commande créée.")

            api.settleForTest(orderId, "paid")
            click("Vérifier le paiement")
            ui.waitForText("Accès activé.")
            click("Me connecter")
            ui.waitForText("Labs Semaine") // Home's plan capsule: the access refreshed
        }
    }

    /** The URL of the ACTION_VIEW intent the app started last (the checkout page). */
    private fun openedUrl(): String {
        val intent = checkNotNull(shadowOf(app).nextStartedActivity) { "aucune page de paiement ouverte" }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString.orEmpty().also { check("/checkout/" in it) { it } }
    }

    private fun click(text: String) {
        ui.waitForText(text)
        val node = ui.onNodeWithText(text)
        runCatching { node.performScrollTo() } // rangée d'une colonne défilante
        node.performClick()
    }

    private fun tab(label: String) {
        ui.waitForText(label)
        ui.onNode(hasText(label) and isSelectable()).performClick()
    }
}
