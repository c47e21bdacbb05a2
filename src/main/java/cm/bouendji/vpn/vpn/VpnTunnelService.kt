package cm.bouendji.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import cm.bouendji.vpn.AppContainer
import cm.bouendji.vpn.R
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.config.SingBoxConfig
import cm.bouendji.vpn.net.ApiException
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Service VPN : plan construit depuis le coffre, TUN ouvert par [VpnService.Builder], moteur
 * démarré, puis entretien de la session (trafic, télémétrie, renouvellement préventif,
 * expiration, appareil retiré). Les commandes arrivent par intent ([start], [stop], [select],
 * [probe]) et s'exécutent une à la fois, dans leur ordre d'arrivée.
 */
class VpnTunnelService : VpnService() {

    internal val container: AppContainer get() = (application as VpnApplication).container
    internal val meter by lazy { UsageMeter(container.secureStore) }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /** Tâches de la session en cours : trafic, renouvellement, expiration. */
    private var session: CoroutineScope? = null
    private var tun: ParcelFileDescriptor? = null
    private var plan: SingBoxConfig.TunnelPlan? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> scope.launch { shutdown(null, false) }
            ACTION_SELECT -> scope.launch { select(intent.getStringExtra(EXTRA_CONFIG_ID) ?: ServerBus.AUTO) }
            ACTION_PROBE -> scope.launch { plan?.let { probeAll(it) } }
            // Sans action : démarrage par l'app ou par le système (VPN permanent).
            else -> connect()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        scope.launch { shutdown(null, false) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    internal fun connect() = scope.launch {
        session?.cancel()
        // Un renouvellement a déjà publié RECONNECTING au premier plan.
        if (TunnelStateBus.state.value != TunnelState.RECONNECTING) {
            promoteToForeground(TunnelState.CONNECTING, "Connexion en cours…")
        }
        val tunOptions = SingBoxConfig.TunOptions()
        val plan = container.vault.read()?.let {
            SingBoxConfig.build(
                it,
                tun = tunOptions,
                preferredConfigId = container.secureStore.getString("vpn.preferredServer"),
                dnsProtection = container.secureStore.getString("vpn.dnsProtection") != "0",
            )
        } ?: return@launch shutdown("Aucune configuration valide : synchronise ou importe tes serveurs.", false)
        ServerBus.setServers(plan.nodes.map { ServerStatus(it.configId, it.tag, it.label, it.region) })
        val tun = openTun(tunOptions) ?: return@launch shutdown("Autorisation VPN absente.", false)
        this@VpnTunnelService.tun = tun
        val request = TunnelRequest(
            plan.json, tun, { protect(it) }, { publish(TunnelState.NO_CONNECTION, it) },
            plan.clashApiPort, plan.clashApiSecret,
        )
        container.tunnelEngine.start(request).exceptionOrNull()?.let {
            return@launch shutdown("Démarrage du moteur impossible : ${it.message}", false)
        }
        this@VpnTunnelService.plan = plan
        meter.resetSession()
        ServerBus.setActive(activeConfigId(plan))
        publish(TunnelState.CONNECTED, null)
        startForeground(NOTIFICATION_ID, notification("Protégé"))
        val current = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
        session = current
        scheduleReconnect(current, plan.reconnectAfterSeconds)
        scheduleExpiry(current, plan.expiresAtMs - System.currentTimeMillis())
        current.launch { upkeep() }
    }

    /** Arrête la session ; l'état publié est STOPPED, sauf si [keepState] garde celui déjà publié. */
    internal fun shutdown(detail: String?, keepState: Boolean) {
        session?.cancel()
        session = null
        plan = null
        scope.launch {
            runCatching { container.tunnelEngine.stop() }
            closeTun()
            ServerBus.setActive(null)
            ServerBus.setTraffic(null)
            if (!keepState) publish(TunnelState.STOPPED, detail)
            withContext(Dispatchers.IO) { runCatching { meter.flush(container.api) } }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    internal fun publish(state: TunnelState, detail: String?) {
        TunnelStateBus.publish(state, detail)
        ServerBus.setNotice(detail)
    }

    internal fun promoteToForeground(state: TunnelState, text: String) {
        publish(state, text)
        startForeground(NOTIFICATION_ID, notification(text))
    }

    internal fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }

    private fun openTun(options: SingBoxConfig.TunOptions): ParcelFileDescriptor? = runCatching {
        val (address, prefix) = options.address.split('/')
        // Surcharges InetAddress : celles à chaîne passent par une API interne d'Android.
        Builder()
            .setSession(BrandTokens.appName)
            .setMtu(options.mtu)
            .addAddress(InetAddress.getByName(address), prefix.toInt())
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
    }.getOrNull()

    private suspend fun select(configId: String) {
        val plan = plan ?: return
        // "auto" (ou un identifiant inconnu) : le groupe automatique, ou le seul nœud.
        val tag = plan.nodes.find { it.configId == configId }?.tag
            ?: plan.nodeTags.singleOrNull() ?: SingBoxConfig.AUTO_TAG
        val result = container.tunnelEngine.selectOutbound(tag)
        if (result.isSuccess) ServerBus.setActive(activeConfigId(plan))
        else ServerBus.setNotice("Changement de serveur impossible : ${result.exceptionOrNull()?.message}")
    }

    /** Nœud réellement emprunté : sortie du sélecteur, ou celle du groupe automatique. */
    private suspend fun activeConfigId(plan: SingBoxConfig.TunnelPlan): String? {
        val engine = container.tunnelEngine
        var tag = engine.currentOutbound(SingBoxConfig.SELECTOR_TAG).getOrNull()
        if (tag == SingBoxConfig.AUTO_TAG) tag = engine.currentOutbound(SingBoxConfig.AUTO_TAG).getOrNull()
        return plan.nodes.find { it.tag == tag }?.configId
    }

    /** Trafic chaque seconde ; télémétrie et état du compte toutes les [UPKEEP_SECONDS]. */
    private suspend fun upkeep() {
        var seconds = 0
        while (true) {
            delay(1000)
            container.tunnelEngine.trafficTotals().getOrNull()?.let {
                ServerBus.setTraffic(it)
                meter.onTotals(it, 1)
            }
            if (++seconds % UPKEEP_SECONDS != 0) continue
            val me = withContext(Dispatchers.IO) {
                runCatching { meter.flush(container.api); container.api.me() }
            }
            val error = me.exceptionOrNull() as? ApiException
            if (error?.isDeviceRevoked == true || me.getOrNull()?.device?.status == "revoked") {
                publish(TunnelState.DEVICE_REVOKED, "Cet appareil a été retiré de ton compte.")
                return shutdown(null, true)
            }
            if (error?.needsSubscription == true || me.getOrNull()?.entitlement?.active == false) {
                publish(TunnelState.SUBSCRIPTION_EXPIRED, "Abonnement expiré : reconnexion impossible.")
                return shutdown(null, true)
            }
        }
    }

    private fun notification(text: String): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Tunnel VPN", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.brand_icon)
            .setContentTitle(BrandTokens.appName)
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val ACTION_STOP = "cm.bouendji.vpn.action.STOP"
        private const val ACTION_SELECT = "cm.bouendji.vpn.action.SELECT"
        private const val ACTION_PROBE = "cm.bouendji.vpn.action.PROBE"
        private const val EXTRA_CONFIG_ID = "configId"
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
        private const val UPKEEP_SECONDS = 300

        /** Connexion ; le consentement VPN est déjà accordé. */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, VpnTunnelService::class.java))
        }

        /** Déconnexion ; publie STOPPED même si rien ne tourne. */
        fun stop(context: Context) {
            context.startService(Intent(context, VpnTunnelService::class.java).setAction(ACTION_STOP))
        }

        /** Applique un choix de serveur au tunnel en cours. */
        fun select(context: Context, configId: String) {
            context.startService(
                Intent(context, VpnTunnelService::class.java).setAction(ACTION_SELECT)
                    .putExtra(EXTRA_CONFIG_ID, configId),
            )
        }

        /** Mesure la latence des nœuds à travers le moteur. */
        fun probe(context: Context) {
            context.startService(Intent(context, VpnTunnelService::class.java).setAction(ACTION_PROBE))
        }
    }
}
