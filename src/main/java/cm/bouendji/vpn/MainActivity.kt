/*
 * Runs the whole app in one activity. onCreate builds an AppController from the application's
 * container, points the controller's two service relays at VpnTunnelService, and offers any opened
 * file to ImportInbox. It then boots the controller and sets a Compose tree that rereads the
 * appearance setting, the tunnel flows and the server notice on each recomposition. Back presses
 * go to the controller first. Files opened while the activity is alive arrive through onNewIntent
 * and take the same path as the launch intent.
 */
package cm.bouendji.vpn

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.offline.ImportInbox
import cm.bouendji.vpn.ui.AndroidPlatform
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Appearance
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.ShellBodyContent
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.theme.LocalTokens
import cm.bouendji.vpn.ui.theme.tokensFor
import cm.bouendji.vpn.vpn.ServerBus
import cm.bouendji.vpn.vpn.TunnelStateBus
import cm.bouendji.vpn.vpn.VpnTunnelService

/** Activité unique : crée le contrôleur, démarre l'app et affiche le shell Compose. */
class MainActivity : ComponentActivity() {

    private lateinit var controller: AppController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as VpnApplication).container
        // AndroidPlatform registers activity-result launchers in its constructor, so it has to be
        // created here in onCreate, before the activity reaches STARTED.
        controller = AppController(container, lifecycleScope, AndroidPlatform(this))
        // Relais vers le tunnel actif (choix du serveur, test de latence dans le tunnel).
        controller.selectInService = { id -> VpnTunnelService.select(this, id) }
        controller.probeInService = { VpnTunnelService.probe(this) }
        // Une re-création (rotation, thème) garde l'intent d'origine : le fichier n'est offert qu'une fois.
        if (savedInstanceState == null) offerOpenedFile(intent)
        controller.boot()

        // controller.back() returns false when it has nothing to step back to; only then does the
        // activity finish.
        onBackPressedDispatcher.addCallback(this) { if (!controller.back()) finish() }

        val openSupport = { controller.go(Screen.HELP) }
        setContent {
            // AUTO follows the system dark setting and switches along with it on recomposition;
            // LIGHT and DARK ignore the system.
            val dark = when (controller.appearance) {
                Appearance.AUTO -> isSystemInDarkTheme()
                Appearance.LIGHT -> false
                Appearance.DARK -> true
            }
            val tokens = tokensFor(BrandTokens.theme, dark, BrandTokens.accent)
            val tunnel by TunnelStateBus.state.collectAsState()
            val detail by TunnelStateBus.detail.collectAsState()
            // The notice is kept as the State object rather than delegated with by, so its value
            // is read inside ShellBodyContent rather than here.
            val notice = ServerBus.notice.collectAsState()
            CompositionLocalProvider(LocalTokens provides tokens) {
                val context = ShellContext(
                    controller, tunnel, detail, container.tunnelEngine.isAvailable, openSupport, this,
                )
                // ShellBodyContent returns a composable lambda, and the trailing () invokes it in
                // place.
                ShellBodyContent(tokens, controller, context, notice, tunnel, openSupport)()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        offerOpenedFile(intent)
    }

    /** Un fichier `.bvpn` ouvert avec l'app part dans la boîte d'import. */
    private fun offerOpenedFile(intent: Intent?) {
        // An intent without data is ignored; one with data is offered only for ACTION_VIEW, so a
        // plain launcher intent does nothing here.
        val uri = intent?.data ?: return
        if (intent.action == Intent.ACTION_VIEW) ImportInbox.offer(contentResolver, uri)
    }
}
