/*
 * Drives the shell as a user does, through a compose rule that launches MainActivity for each
 * test: the sign-up form's own checks, then a new account walked through the tabs and profile
 * screens. The chosen dark appearance must still be selected after the activity is recreated.
 * Fields are found by content description, and back goes through the activity's dispatcher.
 */
package cm.bouendji.vpn.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.host.click
import cm.bouendji.vpn.host.tab
import cm.bouendji.vpn.host.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The shell as a user drives it: sign-up form, account creation, tabs, profile screens, settings. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest : AppHost() {

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun signUpFormShowsItsOwnChecks() {
        toSignUp()
        // An empty form fails on the first rule, the last name.
        app.click("Créer mon compte")
        app.waitForText("Indique ton nom.")

        // With every other field valid, only the password rule is left to fail.
        fillSignUp(password = "court")
        app.click("Créer mon compte")
        app.waitForText("Huit caractères minimum pour le mot de passe.")
    }

    @Test
    fun newAccountOpensTabsAndProfileScreensAndKeepsASetting() {
        toSignUp()
        fillSignUp(password = "motdepasse-solide")
        app.click("Créer mon compte")
        app.waitForText("Bienvenue, Amina")
        app.waitForText("Une dernière étape.")
        // Back closes the welcome sheet first; "Plus tard" then dismisses the last step.
        back() // ferme la feuille de bienvenue
        app.click("Plus tard")

        app.tab("Serveurs"); app.waitForText("Rechercher un pays ou une ville")
        app.tab("Forfaits"); app.waitForText("INCLUS DANS CHAQUE FORFAIT")
        app.tab("Accueil"); app.waitForText("Non protégé")
        app.tab("Profil")
        // Each profile screen is identified by a heading, and back returns to the profile.
        app.click("Mes appareils"); app.waitForText("CET APPAREIL"); back()
        app.click("Aide"); app.waitForText("QUESTIONS FRÉQUENTES"); back()
        app.click("Abonnement"); app.waitForText("Aucune période en cours"); back()
        app.click("Inviter un ami"); app.waitForText("Invite tes proches."); back()
        app.click("Paramètres")
        app.click("Apparence")
        app.click("Sombre")
        // Waits until the Dark choice is shown before recreating.
        app.waitForText("Sombre")

        // Relaunch: the session and the chosen appearance are read back from the store.
        app.activityRule.scenario.recreate()
        // After recreation the session holds, so Home shows, not sign-in.
        app.waitForText("Non protégé")
        app.tab("Profil")
        app.click("Paramètres")
        app.waitForText("Sombre")
    }

    private fun toSignUp() {
        // "Passer" skips the opening screen and leads to the sign-up form.
        app.waitForText("Passer")
        app.click("Passer")
        app.waitForText("Créer mon compte")
    }

    private fun fillSignUp(password: String) {
        type("Nom", "Ndam")
        type("Prénoms", "Amina")
        type("WhatsApp", "699001122")
        type("E-mail", "amina@exemple.cm")
        type("Mot de passe", password)
    }

    /**
     * Scrolls first, since a field can sit below the visible part of the form.
     */
    private fun type(field: String, text: String) =
        app.onNodeWithContentDescription(field).performScrollTo().performTextInput(text)

    /**
     * The dispatcher is called on the UI thread the activity runs on.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
}
