/*
 * Turns the app's platform requests into Android intents, system services and activity-result
 * launchers on the wrapped activity. The launchers are registered at construction. A granted VPN
 * consent starts VpnTunnelService, and a picked file goes to ImportInbox, the same inbox
 * MainActivity feeds with opened files.
 */
package cm.bouendji.vpn.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import cm.bouendji.vpn.offline.ImportInbox
import cm.bouendji.vpn.vpn.TunnelState
import cm.bouendji.vpn.vpn.TunnelStateBus
import cm.bouendji.vpn.vpn.VpnTunnelService

/** [Platform] d'Android ; à créer dans onCreate (les lanceurs de résultat s'y enregistrent). */
internal class AndroidPlatform(private val activity: ComponentActivity) : Platform {

    /** Consentement VPN du système : accordé, le tunnel démarre. */
    private val consent = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) VpnTunnelService.start(activity)
    }

    /** Fichier `.bvpn` choisi : son contenu va dans la boîte d'import. */
    private val picker = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) ImportInbox.offer(activity.contentResolver, uri)
    }

    /**
     * The result is not acted on; the launch only shows the system prompt.
     */
    private val notifications = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // runCatching swallows failures such as no app being able to handle the intent, in which
        // case nothing visible happens.
        runCatching { activity.startActivity(Intent.createChooser(send, null)) }
    }

    override fun copy(label: String, text: String) {
        activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    override fun openUrl(url: String) {
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    override fun openVpnSettings() {
        runCatching { activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
    }

    /**
     * VpnService.prepare returns an intent while this app lacks VPN consent, and null once consent
     * is held.
     */
    override fun needsVpnConsent(): Boolean = VpnService.prepare(activity) != null

    override fun requestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on earlier
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun pickOfflineFile() = picker.launch(arrayOf("*/*"))

    override fun toggleTunnel() {
        // Any state other than STOPPED counts as running, so toggling during CONNECTING or
        // RECONNECTING stops the tunnel.
        if (TunnelStateBus.state.value != TunnelState.STOPPED) return VpnTunnelService.stop(activity)
        // Sans consentement, le système le demande d'abord ; le tunnel démarre à l'accord.
        val ask = VpnService.prepare(activity)
        if (ask != null) consent.launch(ask) else VpnTunnelService.start(activity)
    }
}
