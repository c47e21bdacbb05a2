/*
 * Holds the app's screen, session, form and preference state as Compose observable properties, and
 * exposes the actions the screens call. Each action launches on the given scope, moves network and
 * store work to Dispatchers.IO, and writes the results back into these properties. The busy and
 * error properties frame most network actions. Navigation keeps a back stack that entering a tab
 * resets, and entering some screens starts a load. Server lists go from the vault into ServerBus,
 * and the TunnelStateBus state decides whether server choice and latency probes go to the running
 * service or stay local. boot restores preferences and the session and picks the first real
 * screen.
 */
package cm.bouendji.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cm.bouendji.vpn.AppContainer
import cm.bouendji.vpn.config.SingBoxConfig
import cm.bouendji.vpn.crypto.SecureStore
import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.net.ApiException
import cm.bouendji.vpn.net.BundleFetch
import cm.bouendji.vpn.offline.ImportInbox
import cm.bouendji.vpn.offline.OfflineBundle
import cm.bouendji.vpn.vpn.ServerBus
import cm.bouendji.vpn.vpn.ServerStatus
import cm.bouendji.vpn.vpn.TunnelState
import cm.bouendji.vpn.vpn.TunnelStateBus
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ordre d'affichage des onglets. */
val TABS = listOf(Screen.HOME, Screen.SERVERS, Screen.PLANS, Screen.PROFILE)

/** Indicatifs téléphoniques. */
val COUNTRIES = listOf(
    "Cameroun" to "237",
    "Côte d'Ivoire" to "225", "Sénégal" to "221", "Gabon" to "241",
    "Congo" to "242", "RD Congo" to "243", "Tchad" to "235", "Centrafrique" to "236",
    "Guinée équatoriale" to "240", "Bénin" to "229", "Togo" to "228",
    "Burkina Faso" to "226", "Mali" to "223", "Niger" to "227", "Guinée" to "224",
    "Nigeria" to "234",
    "France" to "33", "Belgique" to "32", "Suisse" to "41", "Canada" to "1",
    "États-Unis" to "1",
)

/**
 * Tout l'état applicatif + les actions. Les écrans restent purement
 * déclaratifs ; la persistance passe par [SecureStore]. Les actions réseau
 * tournent dans un coroutine sur le Main, l'IO poussé sur [Dispatchers.IO].
 */
class AppController(
    internal val container: AppContainer,
    private val scope: CoroutineScope,
    val platform: Platform,
) {
    // Every persisted preference and the pending offline-report list are read and written through
    // this store.
    internal val store = container.secureStore

    // ---------------- Navigation ----------------
    var screen by mutableStateOf(Screen.SPLASH); private set
    // Holds the non-tab screens passed through. It is emptied whenever a tab is entered, so back
    // from a tab never returns to another tab.
    private val stack = mutableStateListOf<Screen>()
    // Transition direction: go sets it to true, and back sets it to false before changing screen.
    var forward by mutableStateOf(true); private set

    // Going to a tab clears the stack, and going anywhere else pushes the current screen first.
    // For example, SERVERS then INVITE pushes SERVERS, so back returns there. Asking for the
    // current screen returns early, and onEnter does not run again.
    fun go(next: Screen) {
        if (next == screen) return
        forward = true
        if (next in TABS) stack.clear() else stack.add(screen)
        screen = next
        onEnter(next)
    }

    /** Retour arrière logique ; renvoie false si rien à fermer. */
    fun back(): Boolean {
        // Back closes an open sheet first, then pops the stack, then falls back to HOME when
        // signed in. False means nothing was closed here.
        if (sheet != null) { sheet = null; return true }
        val prev = stack.removeLastOrNull()
        if (prev != null) { forward = false; screen = prev; return true }
        if (screen != Screen.HOME && signedIn) { forward = false; screen = Screen.HOME; return true }
        return false
    }

    // Only go calls this. Screens set directly (boot, authenticate, logout, back) trigger no load
    // from here.
    private fun onEnter(target: Screen) {
        when (target) {
            Screen.PROFILE -> if (signedIn) loadStats()
            Screen.INVITE -> loadReferral()
            Screen.SERVERS -> syncServersFromVault() // l'onglet reconstruit sa liste à l'entrée
            // Plans are fetched on entry only while the list is empty. A failed fetch leaves it
            // empty, so the next entry tries again.
            Screen.PLANS -> if (plans.isEmpty()) loadPlans()
            else -> Unit
        }
    }

    // ---------------- Session ----------------
    var signedIn by mutableStateOf(false); private set
    // accessActive and deviceRevoked are read from this. While it is null (before the first
    // refresh and after logout), both are false.
    var me by mutableStateOf<ApiClient.MeResponse?>(null); private set
    var devices by mutableStateOf<List<ApiClient.DeviceDto>>(emptyList()); internal set
    var stats by mutableStateOf<ApiClient.StatsDto?>(null); private set
    var referral by mutableStateOf<ApiClient.ReferralDto?>(null); private set
    var plans by mutableStateOf<List<ApiClient.PlanDto>>(emptyList()); internal set
    // Stays null until loadPlans picks a default. A screen may set it to any id.
    var selectedPlanId by mutableStateOf<String?>(null)
    var order by mutableStateOf<ApiClient.OrderDto?>(null); internal set

    /** Vrai quand la config de **cet** appareil est stockée. */
    var hasConfiguration by mutableStateOf(false); private set
    // Set to true at the start and false at the end of each network action that uses it.
    var busy by mutableStateOf(false); private set
    // A single message for the whole UI, filled by validation and failures. Some actions clear it
    // before they start.
    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null); private set

    /** Forfait choisi, sinon le premier de la liste. */
    val selectedPlan: ApiClient.PlanDto?
        get() = plans.firstOrNull { it.id == selectedPlanId } ?: plans.firstOrNull()

    // True only when entitlement.active is exactly true. A null me or a null entitlement gives
    // false.
    val accessActive: Boolean
        get() = me?.entitlement?.active == true

    // Compares the device status to the exact string "revoked".
    val deviceRevoked: Boolean
        get() = me?.device?.status == "revoked"

    /** Message lisible pour l'utilisateur à partir d'une erreur. */
    fun friendly(error: Throwable): String? = when (error) {
        is ApiException -> error.details.values.firstOrNull() ?: error.message
        is IllegalStateException -> "Cette version n'est pas encore reliée au service."
        else -> "Connexion au service impossible. Vérifie ton réseau et réessaie."
    }

    // ---------------- Formulaires ----------------
    var authForm by mutableStateOf(AuthForm())
    // Name of the open sheet ("welcome" or "import"), or null when none is open.
    var sheet by mutableStateOf<String?>(null)

    // ---------------- Offline ----------------
    var importMessage by mutableStateOf<String?>(null); private set
    // Tells the import sheet whether importMessage reports a success or a refusal.
    var importOk by mutableStateOf(false); private set

    // ---------------- Préférences ----------------
    var appearance by mutableStateOf(Appearance.AUTO); internal set
    var reduceMotion by mutableStateOf(false); internal set
    var autoConnect by mutableStateOf(false); internal set
    var dnsProtection by mutableStateOf(true); internal set
    // Stored as config ids joined with commas, and split again on boot with blank entries dropped.
    var favorites by mutableStateOf<Set<String>>(emptySet()); internal set
    /** Serveur choisi ("auto" ou un identifiant de config). */
    var preferredServer by mutableStateOf(ServerBus.AUTO); internal set
    /** Test de latence direct (sondes TCP hors tunnel) en cours. */
    var directTesting by mutableStateOf(false); private set

    // The timer clears the toast only if it still shows this message, so a newer toast is not
    // wiped by an older timer.
    fun showToast(message: String) {
        toast = message
        scope.launch {
            delay(2400)
            if (toast == message) toast = null
        }
    }

    // ---------------- Démarrage ----------------
    fun boot() {
        // The stored preferences and the session check run first. Server sync and the private
        // refresh then start while the splash waits.
        scope.launch {
            // Préférences et session relues en IO.
            val initial = withContext(Dispatchers.IO) {
                // A missing or unknown stored name falls back to AUTO.
                appearance = store.getString(KEY_APPEARANCE)
                    ?.let { name -> Appearance.values().firstOrNull { it.name == name } } ?: Appearance.AUTO
                reduceMotion = store.getString(KEY_REDUCE_MOTION) == "1"
                autoConnect = store.getString(KEY_AUTO_CONNECT) == "1"
                // DNS protection stays on unless "0" is stored, while reduceMotion and autoConnect
                // need "1" to be on.
                dnsProtection = store.getString("vpn.dnsProtection") != "0"
                favorites = (store.getString(KEY_FAVORITES) ?: "").split(',').filter { it.isNotBlank() }.toSet()
                preferredServer = store.getString("vpn.preferredServer") ?: ServerBus.AUTO
                Pair(store.getString(KEY_ONBOARDED) == "1", container.api.hasSession())
            }
            // Based only on a stored session. The server does not confirm it here.
            signedIn = initial.second

            // Travail détaché, indépendant du succès des appels de boot ci-dessous.
            scope.launch { runCatching { withContext(Dispatchers.IO) { reportConsumedBundles() } } }
            // Fills the server list from the vault even when signed out, so servers from an
            // offline import show up.
            syncServersFromVault()
            // The refresh runs during the splash delay. Its failures are swallowed, so the routing
            // below always happens.
            val refresh = scope.launch {
                if (signedIn) runCatching { withContext(Dispatchers.IO) { refreshPrivate() } }
            }
            // The splash stays at least 1.1 s. Users who are not onboarded go to ONBOARDING
            // whatever their session.
            delay(1100)
            screen = when {
                !initial.first -> Screen.ONBOARDING
                !signedIn -> Screen.AUTH
                else -> Screen.HOME
            }
            // Fichiers .bvpn déposés (sélecteur ou ouverture avec l'app) : importés dès le premier écran.
            scope.launch { collectPending() }
            // Waits for the refresh so the auto-connect check below sees current values for
            // accessActive and hasConfiguration.
            refresh.join()
            // Connexion automatique : config présente, accès encore actif,
            // consentement déjà accordé, tunnel à l'arrêt.
            if (screen == Screen.HOME && autoConnect && accessActive &&
                hasConfiguration && !platform.needsVpnConsent() &&
                TunnelStateBus.state.value ==
                TunnelState.STOPPED
            ) platform.toggleTunnel()
        }
    }

    fun finishOnboarding() {
        scope.launch(Dispatchers.IO) { store.putString(KEY_ONBOARDED, "1") }
        // The flag is written in the background while the screen changes at once, without going
        // through go.
        screen = if (signedIn) Screen.HOME else Screen.AUTH
    }

    // ---------------- Données ----------------
    fun refreshAll(refreshOrder: Boolean = false) {
        scope.launch {
            busy = true
            // Hors du Main : réseau + persistance.
            runCatching {
                withContext(Dispatchers.IO) {
                    refreshPrivate()
                    // The order is re-fetched only when refreshOrder is true and an order already
                    // exists.
                    if (refreshOrder) order?.let { order = container.api.order(it.orderId, true) }
                }
            }.onFailure { error ->
                when {
                    // A 401 while signed in sends the user to AUTH. Cached account data is left in
                    // place.
                    error is ApiException && error.status == 401 && signedIn -> {
                        signedIn = false; screen = Screen.AUTH
                    }
                    // For these errors no message is set.
                    error is ApiException && (error.isDeviceRevoked || error.needsSubscription) -> Unit
                    else -> this@AppController.error = friendly(error)
                }
            }
            busy = false
        }
    }

    // Reports pending bundles, loads me and devices, then the bundle if access is active. Any API
    // failure is thrown to the caller, and fields set before it keep their new values.
    internal suspend fun refreshPrivate() {
        val api = container.api
        // Rejoue les bundles offline consommés encore en attente de rapport.
        reportConsumedBundles()
        me = api.me()
        devices = api.devices().items
        // Without access, the vault is neither fetched nor cleared. Configs from an offline import
        // still count toward hasConfiguration.
        if (!accessActive) {
            // Sans accès actif, pas de bundle à récupérer.
            hasConfiguration = !container.vault.isEmpty()
            syncServersFromVault()
            return
        }
        when (val fetch = api.fetchBundle()) {
            is BundleFetch.Fresh -> if (fetch.payload.configs.isNotEmpty()) container.vault.save(fetch.payload)
            BundleFetch.NotModified -> Unit
        }
        // Valeur relue dans le coffre, pas supposée.
        hasConfiguration = !container.vault.isEmpty()
        syncServersFromVault()
    }

    private fun loadPlans() = scope.launch {
        runCatching { withContext(Dispatchers.IO) { container.api.plans().items } }.onSuccess { list ->
            plans = list
            // The default is the featured plan, then the first one. A previous selection is kept
            // even if the new list lacks it, in which case selectedPlan falls back to the first
            // plan.
            if (selectedPlanId == null) selectedPlanId = list.firstOrNull { it.featured }?.id ?: list.firstOrNull()?.id
        }
    }

    // The two calls run one after the other, and each one's failure is ignored on its own.
    private fun loadStats() = scope.launch {
        runCatching { withContext(Dispatchers.IO) { container.api.stats() } }.onSuccess { stats = it }
        runCatching { withContext(Dispatchers.IO) { container.api.me() } }.onSuccess { me = it }
    }

    internal fun loadReferral() = scope.launch {
        runCatching { withContext(Dispatchers.IO) { container.api.referral() } }.onSuccess { referral = it }
            .onFailure { error = friendly(it) }
    }

    // ---------------- Auth ----------------
    fun authenticate() {
        val form = authForm
        // The index is clamped, so an index out of range picks the first or last country.
        val dial = COUNTRIES[form.countryIndex.coerceIn(COUNTRIES.indices)].second
        // The first failing rule wins, and the signup-only rules come before the email and
        // password rules. The phone rule counts digits only, so "6 99 12" has 5 digits and is
        // refused.
        error = when {
            form.register && form.lastName.isBlank() -> "Indique ton nom."
            form.register && form.firstNames.isBlank() -> "Indique tes prénoms."
            form.register && form.phone.filter(Char::isDigit).length < 6 -> "Numéro WhatsApp incomplet."
            "@" !in form.email -> "Adresse e-mail invalide."
            form.password.length < 8 -> "Huit caractères minimum pour le mot de passe."
            else -> null
        }
        // If every rule passed, error was reset to null above and the request goes ahead.
        if (error != null) return
        scope.launch {
            busy = true
            runCatching {
                // The form and the dial code were captured before launch, so edits made during the
                // request are not sent.
                withContext(Dispatchers.IO) { authenticateSession(form, dial) }
            }.onSuccess {
                signedIn = true
                if (form.register) sheet = "welcome"
                // The password is cleared from the form only after a successful sign-in.
                authForm = authForm.copy(password = "")
                stack.clear()
                // Consentement VPN d'abord s'il manque encore.
                screen = if (platform.needsVpnConsent()) Screen.VPN_AUTH else Screen.HOME
                refreshAll()
            }.onFailure { error = friendly(it) }
            busy = false
        }
    }

    // Stops any running tunnel before signing out.
    fun logout() {
        scope.launch {
            busy = true
            // Un tunnel actif pointe vers un compte qu'on quitte : on l'arrête d'abord.
            if (TunnelStateBus.state.value !=
                TunnelState.STOPPED
            ) platform.toggleTunnel()
            // runCatching covers only the API logout, so the vault is cleared even when that call
            // fails.
            withContext(Dispatchers.IO) { runCatching { container.api.logout() }; container.vault.clear() }
            signedIn = false
            // Session data is dropped, while preferences, favorites and plans are kept.
            me = null; devices = emptyList(); stats = null; referral = null; order = null
            hasConfiguration = false
            ServerBus.setServers(emptyList())
            stack.clear(); screen = Screen.AUTH
            busy = false
        }
    }

    // ---------------- Forfaits ----------------
    fun startOrder() {
        // Nothing happens without a plan, and users who are not signed in are sent to AUTH
        // instead.
        val plan = selectedPlan ?: return
        if (!signedIn) { go(Screen.AUTH); return }
        scope.launch {
            busy = true
            error = null
            runCatching { withContext(Dispatchers.IO) { createStartOrder(this@AppController, plan) } }.onSuccess {
                order = it
                go(Screen.ORDER_DONE)
                // The checkout URL opens after the app moves to ORDER_DONE. Without a URL, only
                // the screen changes.
                it.checkout?.url?.let(platform::openUrl)
            }.onFailure { error = friendly(it) }
            busy = false
        }
    }

    fun checkOrder() {
        val current = order ?: return
        scope.launch {
            busy = true
            error = null
            runCatching { withContext(Dispatchers.IO) { container.api.order(current.orderId, true) } }.onSuccess {
                order = it
                // activationStatus is checked before status, so "active" wins even when status is
                // "paid".
                when {
                    it.activationStatus == "active" -> {
                        // If this refresh throws, the outer onFailure sets the error and no toast
                        // is shown.
                        withContext(Dispatchers.IO) { refreshPrivate() }
                        showToast("Accès activé.")
                    }
                    it.status == "paid" -> showToast("Paiement reçu, activation en cours.")
                    it.status == "failed" -> error = "Le paiement a échoué. Tu peux réessayer."
                    it.status == "expired" -> error = "Le lien de paiement a expiré. Recommence la commande."
                    else -> showToast("Paiement pas encore confirmé.")
                }
            }.onFailure { error = friendly(it) }
            busy = false
        }
    }

    fun reopenCheckout() {
        order?.checkout?.url?.let(platform::openUrl)
    }

    // ---------------- Compte ----------------
    fun revoke(device: ApiClient.DeviceDto) {
        scope.launch {
            busy = true
            runCatching {
                withContext(Dispatchers.IO) {
                    container.api.revokeDevice(device.id)
                    // The device list is fetched again in the same IO block, so it reflects the
                    // revocation.
                    devices = container.api.devices().items
                }
            }.onSuccess {
                showToast("Appareil retiré.")
            }.onFailure { error = friendly(it) }
            busy = false
        }
    }

    // ---------------- Serveurs (données + préférence persistée) ----------------
    /** Relais vers le tunnel actif, remplacés à l'exécution. */
    var selectInService: (String) -> Unit = {}
    // Both relays are no-ops until something replaces them.
    var probeInService: () -> Unit = {}

    /** Peuple le registre depuis le coffre. Ne touche pas la liste si le
     *  tunnel tourne et qu'elle est déjà remplie. */
    fun syncServersFromVault() {
        // While the tunnel runs and the list is filled, the list is left alone, which keeps live
        // measurements.
        if (TunnelStateBus.state.value !=
            TunnelState.STOPPED &&
            ServerBus.servers.value.isNotEmpty()) return
        scope.launch {
            val nodes = withContext(Dispatchers.IO) { loadSyncNodes() }
            ServerBus.setServers(
                nodes.map {
                    // The new entries carry only identity fields, with no latency.
                    ServerStatus(it.configId, it.tag, it.label, it.region)
                },
            )
        }
    }

    /** Choix du serveur : persisté + appliqué au tunnel actif si besoin. */
    fun selectServer(configId: String) {
        // The choice applies in memory at once and is saved in the background. It is forwarded to
        // the service only when the tunnel is not STOPPED.
        preferredServer = configId
        scope.launch(Dispatchers.IO) { store.putString("vpn.preferredServer", configId) }
        if (TunnelStateBus.state.value !=
            TunnelState.STOPPED) selectInService(configId)
        val name = ServerBus.servers.value
            .firstOrNull { it.configId == configId }?.label
        // An id missing from the list shows a dash as its name.
        showToast(if (configId == ServerBus.AUTO) "Choix automatique du serveur le plus rapide."
            else "Serveur choisi : ${name ?: "—"}")
    }

    /** Mesure de latence : via le service si le tunnel tourne, sondes TCP
     *  directes sinon. */
    fun testLatency() {
        // Only the CONNECTED and NO_CONNECTION states hand off to the service. Any other state
        // falls through to direct probes.
        if (TunnelStateBus.state.value ==
            TunnelState.CONNECTED ||
            TunnelStateBus.state.value ==
            TunnelState.NO_CONNECTION
        ) { probeInService(); return }
        // Stops a second direct run from starting while one is still going.
        if (directTesting) return
        scope.launch {
            directTesting = true
            val nodes = withContext(Dispatchers.IO) { loadTestNodes() }
            if (nodes.isEmpty()) {
                showToast(if (accessActive) "Aucun serveur reçu pour l'instant."
                    else "Active un forfait pour recevoir les serveurs.")
                directTesting = false
                return@launch
            }
            withContext(Dispatchers.IO) {
                ServerBus.setServers(
                    nodes.map {
                        // setServers keeps a known measurement, so the probes below write theirs
                        // through runLatencyTests (ServerBus.update); an unreachable node gets FAILED.
                        ServerStatus(it.configId, it.tag, it.label, it.region)
                    },
                )
                // Returns only after every probe has finished, and then directTesting is cleared.
                runLatencyTests(nodes)
            }
            directTesting = false
        }
    }

    /** Durée d'une connexion TCP en millisecondes, null si elle échoue. */
    internal fun tcpConnectMs(host: String, port: Int): Int? = runCatching {
        // Uses a 4000 ms connect timeout, and the elapsed time is truncated, so 12.7 ms gives 12.
        // Any exception gives null, and use closes the socket.
        Socket().use { socket ->
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), 4000)
            ((System.nanoTime() - start) / 1_000_000).toInt()
        }
    }.getOrNull()

    // ---------------- Préférences (persistées) ----------------
    fun toggleFavorite(configId: String) {
        favorites = if (configId in favorites) favorites - configId else favorites + configId
        // The joined value is taken before launch, so the background write saves this exact state.
        val snapshot = favorites.joinToString(",")
        scope.launch(Dispatchers.IO) { store.putString(KEY_FAVORITES, snapshot) }
    }

    fun updateAppearance(value: Appearance) {
        appearance = value; scope.launch(Dispatchers.IO) { store.putString(KEY_APPEARANCE, value.name) }
    }

    fun updateReduceMotion(value: Boolean) {
        reduceMotion = value
        scope.launch(Dispatchers.IO) { store.putString(KEY_REDUCE_MOTION, if (value) "1" else "0") }
    }

    fun updateAutoConnect(value: Boolean) {
        autoConnect = value
        scope.launch(Dispatchers.IO) { store.putString(KEY_AUTO_CONNECT, if (value) "1" else "0") }
    }

    fun updateDnsProtection(value: Boolean) {
        dnsProtection = value
        scope.launch(Dispatchers.IO) {
            store.putString(
                "vpn.dnsProtection",
                if (value) "1" else "0"
            )
        }
        // DNS protection is not applied to a running tunnel, so the user is told it waits for the
        // next connection.
        if (TunnelStateBus.state.value !=
            TunnelState.STOPPED
        ) showToast("Appliqué à la prochaine connexion.")
    }

    // ---------------- Import offline ----------------
    fun importOffline() {
        // Without pending bytes, nothing happens.
        val bytes = ImportInbox.take() ?: return
        scope.launch {
            val outcome = withContext(Dispatchers.IO) { importOfflineBundle(bytes) }
            when (outcome) {
                is OfflineBundle.Import.Accepted -> {
                    importOk = true
                    val count = outcome.payload.configs.size
                    // Plural forms depend on the count: 1 gives "1 serveur ajouté", and 3 gives "3
                    // serveurs ajoutés".
                    importMessage = "$count serveur${if (count > 1) "s" else ""} ajouté${if (count > 1) "s" else ""}. Tu peux te connecter."
                    // La config est dans le coffre : Accueil passe sur « Se connecter ».
                    hasConfiguration = true
                    withContext(Dispatchers.IO) { container.vault.save(outcome.payload); recordImport(outcome) }
                    // Emptying the list first gets past the running-tunnel guard in
                    // syncServersFromVault, so the list is rebuilt from the new vault.
                    ServerBus.setServers(emptyList())
                    syncServersFromVault()
                    // Synchro en arrière-plan dès que le réseau le permet.
                    scope.launch(Dispatchers.IO) { runCatching { refreshPrivate() } }
                    sheet = "import"
                }
                is OfflineBundle.Import.Refused -> {
                    importOk = false
                    importMessage = outcome.message
                    sheet = "import"
                }
            }
        }
    }

    // ---------------- Rapports offline ----------------
    /** Signale au serveur les bundles offline consommés ; garde ceux qui échouent. */
    internal suspend fun reportConsumedBundles() {
        // Stored as ids joined with commas. Each id is reported in turn, and only the failures are
        // written back, so "a,b,c" with b failing leaves "b". When all succeed, an empty string is
        // saved.
        val pending = (store.getString(KEY_CONSUMED_TO_REPORT) ?: "")
            .split(',').filter { it.isNotBlank() }
        if (pending.isEmpty()) return
        val remaining = pending.filterNot { id ->
            runCatching { container.api.markOfflineConsumed(id) }.isSuccess
        }
        store.putString(KEY_CONSUMED_TO_REPORT, remaining.joinToString(","))
    }

    // The other preference keys, "vpn.dnsProtection" and "vpn.preferredServer", appear as literals
    // where they are used.
    private companion object {
        const val KEY_ONBOARDED = "ui.onboarded"
        const val KEY_APPEARANCE = "ui.appearance"
        const val KEY_REDUCE_MOTION = "ui.reduceMotion"
        const val KEY_AUTO_CONNECT = "ui.autoConnect"
        const val KEY_FAVORITES = "ui.favorites"
        const val KEY_CONSUMED_TO_REPORT = "offline.toReport"
    }
}
