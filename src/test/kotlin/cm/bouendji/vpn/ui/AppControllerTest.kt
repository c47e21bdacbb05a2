/*
 * Tests two controller rules with no server traffic: back closes an open sheet before walking the
 * screen history, and authenticate reports the first failing form rule. The controller runs on
 * Dispatchers.Unconfined, so each launched coroutine starts at once on the calling thread, and on
 * an AndroidPlatform over a bare ComponentActivity.
 */
package cm.bouendji.vpn.ui

import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.host.AppHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Règles du contrôleur : retour arrière et contrôles du formulaire d'authentification. */
@RunWith(AndroidJUnit4::class)
class AppControllerTest : AppHost() {

    private val c by lazy {
        val app = ApplicationProvider.getApplicationContext<VpnApplication>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        // Unconfined lets the assertions run right after each call, with no looper pumping.
        AppController(app.container, CoroutineScope(Dispatchers.Unconfined), AndroidPlatform(activity))
    }

    @Test
    fun backClosesTheSheetFirstThenWalksTheHistory() {
        c.go(Screen.SETTINGS)
        c.go(Screen.HELP)
        c.sheet = "appearance"

        // The first back only clears the sheet; the screen stays HELP.
        assertTrue(c.back())
        assertNull(c.sheet)
        assertEquals(Screen.HELP, c.screen)
        assertTrue(c.back())
        assertEquals(Screen.SETTINGS, c.screen)
        // After going back there is nothing to go forward to.
        assertFalse(c.forward)
        assertTrue(c.back())
        // The history ends at SPLASH, the starting screen.
        assertEquals(Screen.SPLASH, c.screen)
        // Signed out with an empty history: nothing left to close.
        assertFalse(c.back())
    }

    @Test
    fun authenticateShowsTheFirstFailingRuleAndSkipsRegisterRulesAtSignIn() {
        val ok = AuthForm(lastName = "Ndam", firstNames = "Jean", phone = "612345", email = "j@x.cm", password = "motdepasse")
        fun errorFor(form: AuthForm): String? { c.authForm = form; c.authenticate(); return c.error }

        // Each form breaks the targeted field and every later one, so the expected message also
        // proves the order: name, first names, phone, e-mail, password.
        assertEquals("Indique ton nom.", errorFor(ok.copy(lastName = " ", firstNames = "", email = "x")))
        assertEquals("Indique tes prénoms.", errorFor(ok.copy(firstNames = "", email = "x")))
        assertEquals("Numéro WhatsApp incomplet.", errorFor(ok.copy(phone = "12 34 5", email = "x")))
        // The e-mail rule wins even though the password is also too short.
        assertEquals("Adresse e-mail invalide.", errorFor(ok.copy(email = "x", password = "court")))
        assertEquals("Huit caractères minimum pour le mot de passe.", errorFor(ok.copy(password = "court")))
        // Sign-in checks only the e-mail and the password.
        assertEquals(
            "Huit caractères minimum pour le mot de passe.",
            errorFor(AuthForm(register = false, email = "j@x.cm", password = "court")),
        )
        // A refused form leaves busy unset.
        assertFalse(c.busy)
    }
}
