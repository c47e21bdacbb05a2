/*
 * Renders the VPN home screen: a status headline, a large power button, a session clock, traffic
 * figures and a server panel. HomeScreen collects the server list, the active server id and the
 * traffic totals from ServerBus flows. It keeps its own remembered timer and rate state, and maps
 * the current TunnelState to headline text and colours through Quad. A tap on the power button
 * goes to toggle, which checks engine, sign-in, device, access and configuration in a fixed order
 * before calling the platform tunnel toggle. PowerControl draws the animated button, and
 * ServerGroupContent draws the row that opens the server list.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.kit.Avatar
import cm.bouendji.vpn.ui.kit.Capsule
import cm.bouendji.vpn.ui.kit.Flag
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupHeader
import cm.bouendji.vpn.ui.kit.Guil
import cm.bouendji.vpn.ui.kit.Guilloche
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.kit.Regions
import cm.bouendji.vpn.ui.kit.StatusDot
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.kit.Triplet
import cm.bouendji.vpn.ui.kit.initialsOf
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens
import cm.bouendji.vpn.ui.theme.Tokens
import cm.bouendji.vpn.vpn.ProbeState
import cm.bouendji.vpn.vpn.ServerBus
import cm.bouendji.vpn.vpn.ServerStatus
import cm.bouendji.vpn.vpn.TunnelState

import java.util.Locale

import kotlinx.coroutines.delay

/**
 * States counted as a live session: the clock keeps ticking, the start time is kept, and toggle
 * sends a tap straight to the tunnel. NO_CONNECTION is included, so a session start survives a
 * spell with no reachable server.
 */
private val RUNNING = setOf(
    TunnelState.CONNECTING, TunnelState.RECONNECTING,
    TunnelState.CONNECTED, TunnelState.NO_CONNECTION,
)

/** Accueil : hub d'état. Bouton d'alimentation géant, état humain, durée de
 *  session, débit et latence de la session, panneau Serveur. */
@Composable
fun HomeScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    val state = ctx.tunnel
    val servers by ServerBus.servers.collectAsState()
    val activeId by ServerBus.active.collectAsState()
    val traffic by ServerBus.traffic.collectAsState()

    // Durée de session.
    var since by remember { mutableLongStateOf(0L) }
    // Refreshed once a second by the ticker below; elapsed time is now minus since, so it only
    // advances while that loop runs.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state) {
        // The start is stamped only on the first CONNECTED after a reset, so going through
        // RECONNECTING and back keeps the original start.
        if (state == TunnelState.CONNECTED && since == 0L) since = System.currentTimeMillis()
        // Leaving the live states (STOPPED, SUBSCRIPTION_EXPIRED, DEVICE_REVOKED) clears the
        // start, so the next connection counts from zero.
        if (state !in RUNNING) since = 0L
    }
    LaunchedEffect(state) {
        // state is the value captured when the effect launched, so the loop runs until the key
        // changes and Compose cancels the coroutine at delay; in other states the effect ends at
        // once.
        while (state in RUNNING) { now = System.currentTimeMillis(); delay(1000) }
    }

    // Débit instantané : delta d'octets entre deux échantillons.
    var lastTotals by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    var rates by remember { mutableStateOf(0.0 to 0.0) } // down, up en Mb/s
    // Runs on every new traffic value and compares it with the previous sample.
    LaunchedEffect(traffic) {
        val total = traffic
        // No counters means no session: forget the previous sample and show zero, so the next
        // sample starts a fresh baseline instead of a delta against old totals.
        if (total == null) { lastTotals = null; rates = 0.0 to 0.0; return@LaunchedEffect }
        // On the first sample there is nothing to compare, so rates stay as they are and only the
        // baseline is stored.
        lastTotals?.let { prev ->
            val downMbps = (total.downloadBytes - prev.second).coerceAtLeast(0) * 8.0 / 1_000_000
            val upMbps = (total.uploadBytes - prev.first).coerceAtLeast(0) * 8.0 / 1_000_000
            rates = downMbps to upMbps
        }
        // Stored as upload to download, which is why the lines above read download from second and
        // upload from first.
        lastTotals = total.uploadBytes to total.downloadBytes
    }

    // The running server takes priority and the preferred one is only a display fallback; shown is
    // null when neither id matches a listed server.
    val activeServer = servers.firstOrNull { it.configId == activeId }
    val preferred = servers.firstOrNull { it.configId == c.preferredServer }
    val shown = activeServer ?: preferred
    // Takes the first space-separated word of the trimmed name, e.g. "Anne Marie" gives "Anne";
    // null when there is no user name.
    val firstName = c.me?.user?.name?.trim()?.split(" ")?.firstOrNull()

    // ── État → hero ───────────────────────────────────────────────────────
    val (title, sub, dotColor, halo) = when (state) {
        // Destructured through Quad's component functions; the when must stay exhaustive over
        // TunnelState, so any new state needs a branch here.
        TunnelState.CONNECTED -> Quad(
            "Protégé",
            shown?.let { "Ton trafic passe par ${it.label}." } ?: "Ton trafic est chiffré.",
            t.accent, t.accentSoft,
        )
        // Both transitional states prefer the tunnel detail message when one is present.
        TunnelState.CONNECTING -> Quad(
            "Connexion…", ctx.tunnelDetail ?: "Ouverture du tunnel sécurisé.",
            t.gold, t.goldSoft,
        )
        TunnelState.RECONNECTING -> Quad(
            "Reconnexion…", ctx.tunnelDetail ?: "Recherche d'un serveur qui répond.",
            t.gold, t.goldSoft,
        )
        TunnelState.NO_CONNECTION -> Quad(
            "Aucun serveur", "Aucun serveur ne répond. Nouvel essai automatique.",
            t.danger, t.dangerSoft,
        )
        TunnelState.SUBSCRIPTION_EXPIRED -> Quad(
            "Abonnement expiré", "Recharge ton forfait pour te reconnecter.",
            t.danger, t.dangerSoft,
        )
        TunnelState.DEVICE_REVOKED -> Quad(
            "Appareil retiré", "Contacte le support pour le réactiver.",
            t.danger, t.dangerSoft,
        )
        // Unlike the transitional states, a blank detail is ignored here and the default text is
        // used.
        TunnelState.STOPPED -> Quad(
            "Non protégé", ctx.tunnelDetail?.takeIf { it.isNotBlank() } ?: "Ton trafic n'est pas chiffré.",
            t.danger, t.dangerSoft,
        )
    }

    // Pastille qui clignote uniquement pendant connexion/reconnexion.
    val blink = if (state == TunnelState.CONNECTING || state == TunnelState.RECONNECTING) {
        // Fades alpha from 1 to 0.35 and back every 500 ms; other states stay fully opaque with no
        // animation running.
        rememberInfiniteTransition(label = "blink").animateFloat(
            1f, 0.35f,
            infiniteRepeatable(tween(500), RepeatMode.Reverse),
            label = "a",
        ).value
    } else 1f

    Column(Modifier.fillMaxSize()) {
        // Barre du haut : avatar + capsule forfait.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(44.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(initialsOf(c.me?.user?.name), onClick = { c.go(Screen.PROFILE) })
            Spacer(Modifier.weight(1f))
            val ent = c.me?.entitlement
            // The plan capsule appears only when signed in. An active entitlement shows its plan
            // name, or "Actif". A subscription without an active entitlement reads as expired, and
            // no subscription at all reads as no plan. Both warning cases lead to the plans
            // screen.
            if (c.signedIn) {
                if (ent?.active == true) Capsule(ent.planName ?: "Actif", onClick = { c.go(Screen.SUBSCRIPTION) })
                else if (c.me?.subscription != null) Capsule("Expiré", warn = true, onClick = { c.go(Screen.PLANS) })
                else Capsule("Sans forfait", warn = true, onClick = { c.go(Screen.PLANS) })
            }
        }

        ScreenColumn(true) {
            Column(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                T(
                    if (firstName != null) "Bonjour, $firstName" else "Bonjour",
                    color = t.label2, size = 15.sp, weight = FontWeight.Medium,
                )

                Row(
                    Modifier.padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Alpha is on the wrapper so the blink fades the dot and its halo together.
                    Box(Modifier.alpha(blink), contentAlignment = Alignment.TopStart) {
                        StatusDot(dotColor, halo)
                    }
                    T(title, size = 32.sp, weight = FontWeight.Bold, letterSpacing = (-0.7f).sp)
                }
                T(sub, color = t.label2, size = 15.sp, align = TextAlign.Center, maxLines = 2)

                // ── Bouton d'alimentation ─────────────────────────────────
                PowerControl(state, c.reduceMotion) { toggle(ctx, c, state) }
                // The hint mirrors toggle: stopped and blocked states invite connecting, CONNECTED
                // invites disconnecting, and the remaining live states offer to cancel.
                T(
                    when (state) {
                        TunnelState.STOPPED, TunnelState.SUBSCRIPTION_EXPIRED, TunnelState.DEVICE_REVOKED -> "Touche pour te protéger"
                        TunnelState.CONNECTED -> "Touche pour te déconnecter"
                        else -> "Touche pour annuler"
                    },
                    color = t.label2, size = 15.sp, align = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                // ── Durée + trafic de session ─────────────────────────────
                if (state == TunnelState.CONNECTED && since > 0) {
                    // Whole seconds since the stamp, split into hours, minutes and seconds; e.g.
                    // 3725 s gives 01:02:05. Hours are not wrapped, so 100 h or more prints three
                    // digits.
                    val elapsed = ((now - since) / 1000).coerceAtLeast(0)
                    val h = elapsed / 3600; val m = (elapsed / 60) % 60; val s = elapsed % 60
                    T(
                        "%02d:%02d:%02d".format(h, m, s),
                        size = 30.sp, weight = FontWeight.Medium, fontFamily = Fonts.mono,
                        align = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    )
                }
                if (state == TunnelState.CONNECTED) {
                    // Session volume is upload plus download totals, or 0 with no traffic value;
                    // bytesLabel yields the number and the unit as a pair.
                    val sessionBytes = traffic?.let { it.uploadBytes + it.downloadBytes } ?: 0L
                    val sessionLabel = bytesLabel(sessionBytes)
                    T("Session : ${sessionLabel.first} ${sessionLabel.second} échangés", color = t.label2, size = 13.sp,
                        align = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                    Spacer(Modifier.height(16.dp))
                    val testing = servers.any { it.probe == ProbeState.TESTING }
                    // While any server is being probed the latency shows an ellipsis; otherwise it
                    // shows the shown server's last latency, or a dash when unknown.
                    val latText = if (testing) "…" else shown?.latencyMs?.toString() ?: "—"
                    // The three lists line up by index; only the latency cell has a click action,
                    // which starts a latency test.
                    Triplet(
                        listOf(
                            Triple("Réception", mbps(rates.first), "Mb/s"),
                            Triple("Envoi", mbps(rates.second), "Mb/s"),
                            Triple("Latence", latText, "ms · tester"),
                        ),
                        listOf(Ic.ArrowDown, Ic.ArrowUp, Ic.Refresh),
                        listOf(null, null, { c.testLatency() }),
                    )
                }

                // ── Panneau serveur ───────────────────────────────────────
                GroupHeader("Serveur")
                Group {
                    ServerGroupContent(t, c, shown, servers)
                }
            }
        }
    }
}

/** Bascule ou déclenche le moteur VPN selon l'état de la session. */
private fun toggle(ctx: ShellContext, c: AppController, state: TunnelState) {
    // Checked first, so no other branch runs when the engine cannot be used.
    if (!ctx.engineAvailable) {
        c.showToast("Moteur VPN indisponible sur cet appareil.")
        return
    }
    when {
        !c.signedIn -> c.go(Screen.AUTH)
        c.deviceRevoked -> c.sheet = "revoked"
        // Placed before the access and configuration checks, so a running or retrying tunnel
        // reaches toggleTunnel even after access has lapsed; only sign-in and device revocation
        // take precedence.
        state in RUNNING -> c.platform.toggleTunnel()
        !c.accessActive -> c.sheet = "renew"
        // Without a configuration the tap does not start the tunnel; it requests a refresh, and
        // the user must tap again afterwards.
        !c.hasConfiguration -> {
            c.showToast("Réception de ta configuration…")
            c.refreshAll()
        }
        else -> c.platform.toggleTunnel()
    }
}

/**
 * Locale.FRANCE gives a comma decimal separator with one digit, e.g. 2.0 becomes "2,0".
 */
private fun mbps(value: Double): String = "%.1f".format(Locale.FRANCE, value)

/**
 * Bouton d'alimentation géant : disque au repos, anneau accent + halo à la
 * connexion, halo « qui respire » en cours, anneau guilloché de joaillerie.
 */
@Composable
private fun PowerControl(state: TunnelState, reduceMotion: Boolean, onClick: () -> Unit) {
    val t = LocalTokens.current
    val active = state == TunnelState.CONNECTED
    // Only the two transitional states count as in progress; for the button, NO_CONNECTION looks
    // like idle.
    val inProgress = state == TunnelState.CONNECTING || state == TunnelState.RECONNECTING
    // Shared with clickable so the press state can drive the scale below; with indication null,
    // this scale is the only press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()

    // Background and icon colour cross-fade over 450 ms between the accent look when connected and
    // the neutral look otherwise.
    val bg by animateColorAsState(if (active) t.accent else t.surfaceElev, tween(450), label = "bg")
    val fg by animateColorAsState(if (active) t.onAccent else t.label, tween(450), label = "fg")

    // While in progress the halo reaches 8 to 16 dp beyond the disc, reversing every 650 ms; the
    // 10f fallback goes unused, since the other states draw fixed rings.
    val breathe = if (inProgress) {
        rememberInfiniteTransition(label = "breathe").animateFloat(
            8f, 16f, infiniteRepeatable(tween(650), RepeatMode.Reverse),
            label = "r",
        ).value
    } else 10f

    Box(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(276.dp), contentAlignment = Alignment.Center) {
            // The ring switches to its "on" colour both when connected and while in progress; spin
            // is 0 with reduced motion or when idle.
            Guilloche(
                kind = Guil.RING,
                color = if (active || inProgress) t.guillocheOn else t.guilloche,
                modifier = Modifier.fillMaxSize(),
                spinSeconds = if (reduceMotion) 0 else if (inProgress) 5 else if (active) 80 else 0,
            )
            // Modifier order matters here. Scale comes first, so the halo shrinks with the press.
            // drawBehind sits before clip, so the halo circle may extend past the 138 dp disc. The
            // background and the click area are then clipped to the circle.
            val halo = Modifier.size(138.dp)
                .scale(if (pressed) 0.95f else 1f) // press-scale 0,95
                .drawBehind {
                    // r is the disc radius, 69 dp at 138 dp; the halo adds 10 dp when connected,
                    // 8–16 dp while in progress, and a 1 dp line otherwise.
                    val r = size.minDimension / 2
                    when {
                        active -> drawCircle(t.accentSoft, radius = r + 10.dp.toPx())
                        inProgress -> drawCircle(t.accentSoft, radius = r + breathe.dp.toPx())
                        else -> drawCircle(t.separator, radius = r + 1.dp.toPx()) // anneau hairline
                    }
                }
                .clip(CircleShape)
                .background(bg)
                .clickable(
                    interactionSource = src, indication = null,
                    onClickLabel = if (active) "Couper le VPN" else "Activer le VPN",
                    role = Role.Switch, onClick = onClick,
                )
            Box(halo, contentAlignment = Alignment.Center) {
                Icon(Ic.Power, fg, 44.dp, strokeWidth = 2.1f)
            }
        }
    }
}

/** Hero d'un état du tunnel : titre, sous-titre, pastille et son halo. */
private data class Quad(
    val title: String,
    val sub: String,
    val dot: Color,
    val halo: Color,
)

/** Panneau « Serveur » : le serveur actif, sinon celui choisi ; la rangée ouvre la liste. */
@Composable
private fun ServerGroupContent(t: Tokens, c: AppController, shown: ServerStatus?, servers: List<ServerStatus>) {
    /**
     * With no shown server the row shows a globe icon and reads as automatic selection. When the
     * list is empty it reads as no server, with no subtitle. The latency value is left out when
     * unknown.
     */
    ListRow(
        title = shown?.let { Regions.countryName(it.region) }
            ?: if (servers.isEmpty()) "Aucun serveur" else "Serveur automatique",
        icon = if (shown == null) Ic.Globe else null,
        iconColor = t.mint,
        leading = shown?.let { s -> { Flag(s.region) } },
        subtitle = shown?.label ?: if (servers.isEmpty()) null else "Le plus rapide, bascule seule en cas de panne",
        value = shown?.latencyMs?.let { "$it ms" },
        chevron = true,
        onClick = { c.go(Screen.SERVERS) },
    )
}
