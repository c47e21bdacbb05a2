/*
 * Builds the server list screen from the ServerBus server and active-id flows. It narrows the list
 * by a saved search text and a segment index, then sorts it by probe outcome and latency before
 * drawing each entry with ServerRow. The search text and segment are local state, while favorites,
 * the preferred server and probing are read from and sent to ctx.c. ServerRow only displays values
 * and passes its taps back through the lambdas it receives.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.kit.Bars
import cm.bouendji.vpn.ui.kit.Btn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.Flag
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupFooter
import cm.bouendji.vpn.ui.kit.GroupHeader
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import cm.bouendji.vpn.ui.kit.LargeTitle
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.kit.NavBar
import cm.bouendji.vpn.ui.kit.Regions
import cm.bouendji.vpn.ui.kit.SearchField
import cm.bouendji.vpn.ui.kit.Segmented
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.kit.Tag
import cm.bouendji.vpn.ui.theme.LocalTokens
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.vpn.ProbeMethod
import cm.bouendji.vpn.vpn.ProbeState
import cm.bouendji.vpn.vpn.ServerBus
import cm.bouendji.vpn.vpn.ServerStatus
import cm.bouendji.vpn.vpn.TunnelState

/** Liste des serveurs avec latence mesurée. La meilleure remonte en tête.
 *  L'utilisateur peut épingler un serveur de son choix. */
@Composable
fun ServersScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    val servers by ServerBus.servers.collectAsState()
    val activeId by ServerBus.active.collectAsState()

    // Both values use rememberSaveable, so the typed search and the chosen segment survive
    // recreation. The filter index follows the segment order: 0 Tous, 1 Favoris, 2 Disponibles.
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableIntStateOf(0) }

    // Measuring is true while a direct test is flagged or while any single server is still
    // TESTING. It drives both the button label and its loading state.
    val measuring = c.directTesting || servers.any { it.probe == ProbeState.TESTING }
    // Every tunnel state except STOPPED counts as connected, so a server can be tagged as in use
    // while the tunnel is still starting.
    val connected = ctx.tunnel != TunnelState.STOPPED

    // 1) recherche, 2) filtre (Tous / Favoris / Disponibles).
    val visible = servers.filter { query.isBlank() || it.label.contains(query, true) ||
        Regions.countryName(it.region).contains(query, true) }
        .filter {
            // An index outside 1 and 2 falls to the else branch and keeps every server. After this
            // filter, the list is sorted by rank, then by latency, with a null latency treated as
            // Int.MAX_VALUE so it sorts last within its rank.
            when (filter) {
                1 -> c.favorites.contains(it.configId)
                2 -> it.probe == ProbeState.OK
                else -> true
            }
        }
        .sortedWith(compareBy({ rank(it) }, { it.latencyMs ?: Int.MAX_VALUE }))

    Column(Modifier.fillMaxSize()) {
        // The test button is disabled when there are no servers. While a measurement runs it stays
        // visible with the "Test…" label.
        NavBar(trailing = {
            Btn(if (measuring) "Test…" else "Tester", onClick = c::testLatency,
                kind = BtnKind.TINTED, icon = Ic.Refresh,
                enabled = servers.isNotEmpty(), loading = measuring, height = 34.dp)
        })

        ScreenColumn(hasTab = true) {
            LargeTitle("Serveurs")

            // Niveau réel du compte, si le droit d'accès est actif.
            c.me?.entitlement?.takeIf { it.active }?.let { ent ->
                Row(Modifier.padding(start = 4.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The tag and hint are only drawn when the account has an entitlement whose
                    // active flag is true.
                    Tag(tierLabel(ent.endpointTier))
                    T("  " + tierHint(ent.endpointTier), t.label2, 13.sp, modifier = Modifier.weight(1f))
                }
            }

            SearchField(value = query, onChange = { query = it },
                placeholder = "Rechercher un pays ou une ville")
            Spacer(Modifier.height(12.dp))
            // Segments : filtrent la liste.
            Segmented(listOf("Tous", "Favoris", "Disponibles"), filter,
                onChange = { filter = it })

            // The early return leaves the ScreenColumn lambda right after the search field and
            // segments. With an empty list, the Mode and Pays groups and both footers are
            // therefore not drawn.
            if (servers.isEmpty()) {
                Spacer(Modifier.height(18.dp))
                Group { Tag("Aucun serveur") }
                return@ScreenColumn
            }

            GroupHeader("Mode")
            Group { Tag("Direct") }

            GroupHeader("Pays")
            // This case is separate from an empty server list: servers exist, but the search or
            // segment removed all of them.
            if (visible.isEmpty()) Group {
                T("Aucun serveur ne correspond", t.label2, 13.sp)
            } else Group {
                // Selected marks the preferred server, and active marks the one ServerBus reports
                // while connected. These can be two different rows.
                visible.forEach { server ->
                    ServerRow(server,
                        selected = server.configId == c.preferredServer,
                        active = connected && server.configId == activeId,
                        favorite = c.favorites.contains(server.configId),
                        onSelect = { c.selectServer(server.configId) },
                        onFavorite = { c.toggleFavorite(server.configId) })
                }
            }

            // La méthode de mesure change le texte d'explication.
            val method = servers.firstNotNullOfOrNull { it.method }
            // The footer text uses the method of the first server that has one. It assumes every
            // probed server shares the same method; null means nothing has been measured yet.
            GroupFooter(when (method) {
                ProbeMethod.TUNNEL ->
                    "Latence mesurée à travers le tunnel (requête HTTP réelle)."
                ProbeMethod.DIRECT ->
                    "Tunnel coupé : temps de connexion direct au serveur. La mesure à travers le tunnel se fait une fois connecté."
                null ->
                    "Touche « Tester » pour mesurer la latence de chaque serveur."
            })
            GroupFooter("Touche l'étoile pour ajouter un favori. Ton choix est une préférence : s'il ne répond plus, l'application bascule automatiquement.")
        }
    }
}

/**
 * The rank orders servers as reachable first, then pending or untested, then failed. For example,
 * OK at 120 ms, FAILED, UNKNOWN and OK at 40 ms are listed as OK 40, OK 120, UNKNOWN, FAILED.
 */
private fun rank(s: ServerStatus): Int = when (s.probe) {
    ProbeState.OK -> 0
    ProbeState.TESTING, ProbeState.UNKNOWN -> 1
    ProbeState.FAILED -> 2
}

@Composable
private fun ServerRow(
    server: ServerStatus,
    selected: Boolean,
    active: Boolean,
    favorite: Boolean,
    onSelect: () -> Unit,
    onFavorite: () -> Unit,
) {
    val t = LocalTokens.current
    ListRow(
        title = Regions.countryName(server.region),
        leading = { Flag(server.region) },
        subtitle = server.label,
        onClick = onSelect,
    ) {
        if (active)
            Tag("En cours")
        // The when covers all four ProbeState values, so adding a state forces a new branch here.
        // Only OK shows the bars and the millisecond figure.
        when (server.probe) {
            ProbeState.TESTING ->
                CircularProgressIndicator(Modifier.size(16.dp), color = t.accent, strokeWidth = 2.dp)
            ProbeState.FAILED -> T("Échec", t.danger, 13.sp)
            ProbeState.OK -> {
                Bars(server.latencyMs)
                T("${server.latencyMs} ms", t.label2, 13.sp, fontFamily = Fonts.mono)
            }
            ProbeState.UNKNOWN -> T("—", t.label3, 13.sp)
        }
        // The star has its own clickable box with the checkbox role. Tapping it toggles the
        // favorite through onFavorite rather than selecting the row through onSelect.
        Box(Modifier.size(34.dp).clip(CircleShape)
                .clickable(onClickLabel = "Favori", role = Role.Checkbox, onClick = onFavorite),
            contentAlignment = Alignment.Center) {
            Icon(Ic.Star, if (favorite) t.gold else t.label3, 19.dp,
                filled = favorite)
        }
        // The 20 dp spacer matches the check icon's size, which keeps the trailing items aligned
        // between selected and unselected rows.
        if (selected) Icon(Ic.Check, t.accent, 20.dp, strokeWidth = 2.6f)
            else Spacer(Modifier.width(20.dp))
    }
}
