package cm.bouendji.vpn.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.host.ShadowTunBuilder
import cm.bouendji.vpn.host.VpnServiceRunner
import cm.bouendji.vpn.host.tab
import cm.bouendji.vpn.host.waitForText
import cm.bouendji.vpn.vpn.TunnelState
import cm.bouendji.vpn.vpn.TunnelStateBus
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Jobs 5 and 12 on the real MainActivity: the Home power button connects and disconnects, Home and
 * Servers show the state, the timer and the active server; with auto-connect on, a relaunch starts
 * the tunnel by itself.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowTunBuilder::class])
class HomeTunnelTest : AppHost(vpnConsent = true) {

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    private val runner = VpnServiceRunner()

    @After
    fun stopService() = runner.close()

    @Test
    fun powerButtonConnectsShowsActiveServerDisconnectsThenAutoConnectsAtRelaunch() {
        signedUpAccount(paid = true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            see("Touche pour te protéger")
            see("Serveur automatique") // servers listed from the vault
            power("Activer le VPN")
            see("Ton trafic passe par Paris.")
            see("Touche pour te déconnecter")
            see("00:00:0") // session timer
            see("France")

            tab("Serveurs")
            see("En cours")
            tab("Accueil")
            see("Ton trafic passe par Paris.")

            // Auto-connect on, through Settings (its switch is the first one of the screen).
            tab("Profil")
            see("Paramètres")
            ui.onNodeWithText("Paramètres").performClick()
            see("Connexion automatique")
            ui.onAllNodes(isToggleable()).onFirst().performClick().assertIsOn()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tab("Accueil")

            power("Couper le VPN")
            see("Non protégé")
            see("Touche pour te protéger")

            // Relaunch: access active, bundle in the vault, consent given, auto-connect on.
            scenario.recreate()
            see("Ton trafic passe par Paris.")
            see("Touche pour te déconnecter")

            // Sign-out stops the running tunnel and goes back to sign-in.
            tab("Profil")
            see("Déconnexion")
            ui.onNodeWithText("Déconnexion").performScrollTo().performClick()
            see("Bienvenue sur")
            val end = System.currentTimeMillis() + 15_000
            while (TunnelStateBus.state.value != TunnelState.STOPPED) {
                check(System.currentTimeMillis() < end) { "tunnel encore ${TunnelStateBus.state.value}" }
                runner.deliver()
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            }
        }
    }

    /** Taps the Home power button, found by its click label. */
    private fun power(label: String) = ui.onNode(
        SemanticsMatcher("power $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label },
    ).performClick()

    private fun tab(label: String) {
        see(label)
        ui.tab(label)
    }

    /** Runs the recorded service starts and the main looper until [text] shows. */
    private fun see(text: String) = ui.waitForText(text) { runner.deliver() }
}
