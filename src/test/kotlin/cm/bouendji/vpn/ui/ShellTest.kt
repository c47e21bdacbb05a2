package cm.bouendji.vpn.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import cm.bouendji.vpn.host.AppHost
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
        click("Créer mon compte")
        app.waitForText("Indique ton nom.")

        fillSignUp(password = "court")
        click("Créer mon compte")
        app.waitForText("Huit caractères minimum pour le mot de passe.")
    }

    @Test
    fun newAccountOpensTabsAndProfileScreensAndKeepsASetting() {
        toSignUp()
        fillSignUp(password = "motdepasse-solide")
        click("Créer mon compte")
        app.waitForText("Bienvenue, Amina")
        app.waitForText("Une dernière étape.")
        back() // ferme la feuille de bienvenue
        click("Plus tard")

        tab("Serveurs"); app.waitForText("Rechercher un pays ou une ville")
        tab("Forfaits"); app.waitForText("INCLUS DANS CHAQUE FORFAIT")
        tab("Accueil"); app.waitForText("Non protégé")
        tab("Profil")
        click("Mes appareils"); app.waitForText("CET APPAREIL"); back()
        click("Aide"); app.waitForText("QUESTIONS FRÉQUENTES"); back()
        click("Abonnement"); app.waitForText("Aucune période en cours"); back()
        click("Inviter un ami"); app.waitForText("Invite tes proches."); back()
        click("Paramètres")
        click("Apparence")
        click("Sombre")
        app.waitForText("Sombre")

        // Relaunch: the session and the chosen appearance are read back from the store.
        app.activityRule.scenario.recreate()
        app.waitForText("Non protégé")
        tab("Profil")
        click("Paramètres")
        app.waitForText("Sombre")
    }

    private fun toSignUp() {
        app.waitForText("Passer")
        click("Passer")
        app.waitForText("Créer mon compte")
    }

    private fun fillSignUp(password: String) {
        type("Nom", "Ndam")
        type("Prénoms", "Amina")
        type("WhatsApp", "699001122")
        type("E-mail", "amina@exemple.cm")
        type("Mot de passe", password)
    }

    private fun type(field: String, text: String) =
        app.onNodeWithContentDescription(field).performScrollTo().performTextInput(text)

    private fun click(text: String) {
        app.waitForText(text)
        val node = app.onNodeWithText(text)
        runCatching { node.performScrollTo() } // rangée d'une colonne défilante
        node.performClick()
    }

    private fun tab(label: String) {
        app.waitForText(label)
        app.onNode(hasText(label) and isSelectable()).performClick()
    }

    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
}
