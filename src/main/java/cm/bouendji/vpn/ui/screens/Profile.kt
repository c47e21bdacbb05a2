/*
 * Renders the profile area as Compose screens: the profile summary, settings, subscription, linked
 * devices, referral invite and help. Each screen reads its values straight from the controller
 * exposed as ctx.c and moves between screens through its go and back calls. Top-level helpers turn
 * raw values into display text. These are date formatters with French month names, ISO-8601
 * parsing in fmt and daysBetween, and bytesLabel and durationOnline, which return a number and
 * unit pair for the statistics tiles. Actions such as logout, revoke, loadReferral and refreshAll
 * are handed to the controller, and the help screen also observes ServerBus flows to show the
 * active server.
 */
package cm.bouendji.vpn.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import cm.bouendji.vpn.BuildConfig
import cm.bouendji.vpn.R
import cm.bouendji.vpn.Support
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.kit.Avatar
import cm.bouendji.vpn.ui.kit.Banknote
import cm.bouendji.vpn.ui.kit.Chev
import cm.bouendji.vpn.ui.kit.CurrentPlanCard
import cm.bouendji.vpn.ui.kit.DisplayTitle
import cm.bouendji.vpn.ui.kit.FinePrint
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupFooter
import cm.bouendji.vpn.ui.kit.GroupHeader
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.IconBtn
import cm.bouendji.vpn.ui.kit.IconPlate
import cm.bouendji.vpn.ui.kit.IconRow
import cm.bouendji.vpn.ui.kit.IconTone
import cm.bouendji.vpn.ui.kit.LargeTitle
import cm.bouendji.vpn.ui.kit.Lead
import cm.bouendji.vpn.ui.kit.NavBar
import cm.bouendji.vpn.ui.kit.OvalChevron
import cm.bouendji.vpn.ui.kit.Tag
import cm.bouendji.vpn.ui.kit.Regions
import cm.bouendji.vpn.ui.kit.Btn
import cm.bouendji.vpn.ui.kit.initialsOf
import cm.bouendji.vpn.ui.kit.SmallRow
import cm.bouendji.vpn.ui.kit.Stack
import cm.bouendji.vpn.ui.kit.Triplet
import cm.bouendji.vpn.ui.kit.tryOpen
import cm.bouendji.vpn.ui.theme.LocalTokens
import cm.bouendji.vpn.vpn.ServerBus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Both patterns use French month names whatever the device locale. DATE gives day, abbreviated
 * month and year, and DATE_TIME appends the hour and minute after the quoted literal 'à' so the
 * formatter prints it as text.
 */
internal val DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)
internal val DATE_TIME = DateTimeFormatter.ofPattern("d MMM yyyy 'à' HH:mm", Locale.FRENCH)

/**
 * Full French month name followed by the four-digit year, with no day.
 */
internal val MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH)

// Questions fréquentes de l'écran d'aide.
internal val FAQ = listOf(
    "Comment activer mon accès ?" to "Choisis un forfait, paie par Mobile Money sur la page sécurisée, puis reviens dans l'application et touche « Vérifier le paiement ». L'accès s'active seul, sans code à saisir.",
    "Que se passe-t-il quand mon forfait expire ?" to "Le tunnel se coupe à l'échéance. Recharge ton forfait depuis l'onglet Forfaits pour te reconnecter.",
    "Un serveur ne marche pas, que faire ?" to "Rien : l'application teste les serveurs et bascule toute seule sur celui qui répond. Tu peux aussi en choisir un dans l'onglet Serveurs et lancer un test de latence.",
    "Pourquoi « aucun serveur disponible » ?" to "Aucun serveur n'a répondu aux tests. L'application réessaie automatiquement (30 s, puis 2 min, puis 10 min). Si cela dure, contacte le support.",
    "Puis-je utiliser mon compte sur plusieurs appareils ?" to "Oui, dans la limite de ton forfait. Connecte-toi avec ton e-mail sur l'autre téléphone ; tu peux retirer un appareil dans Profil › Mes appareils.",
    "À quoi sert le kill switch ?" to "Il bloque Internet si le VPN tombe, pour qu'aucune donnée ne sorte sans protection. Il se règle dans Android (VPN permanent).",
)

/**
 * Returns null when iso is null or when Instant.parse rejects it, so callers never see a parse
 * exception. Valid ISO-8601 instants are shifted into the device's default zone before formatting,
 * so the printed day can differ from the UTC day.
 */
internal fun fmt(iso: String?, formatter: DateTimeFormatter): String? =
    iso?.let { runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).format(formatter) }.getOrNull() }

/**
 * Returns a value string and a French unit. Thresholds are decimal, not multiples of 1024, and
 * Locale.FRANCE makes the decimal separator a comma.
 */
fun bytesLabel(bytes: Long): Pair<String, String> = when {
    // One decimal for gigabytes: 1_500_000_000 bytes gives ("1,5", "Go").
    bytes >= 1_000_000_000 -> String.format(Locale.FRANCE, "%.1f", bytes / 1e9) to "Go"
    // Megabytes are rounded to whole numbers: 2_400_000 gives ("2", "Mo"). Anything below a
    // million falls through to kilobytes, so 12_000 gives ("12", "Ko") and 0 gives ("0", "Ko").
    bytes >= 1_000_000 -> String.format(Locale.FRANCE, "%.0f", bytes / 1e6) to "Mo"
    else -> String.format(Locale.FRANCE, "%.0f", bytes / 1e3) to "Ko"
}

/**
 * From one hour up the value is fractional hours with one decimal, so 5400 seconds gives ("1,5",
 * "h"). Below that it is whole minutes truncated by integer division, so 3599 gives ("59", "min")
 * and 59 gives ("0", "min").
 */
fun durationOnline(seconds: Long): Pair<String, String> = when {
    seconds >= 3600 -> String.format(Locale.FRANCE, "%.1f", seconds / 3600.0) to "h"
    else -> (seconds / 60).toString() to "min"
}

/**
 * Profile home with an account card, three statistics tiles and two navigation groups. Every value
 * tolerates c.me or c.stats being null by falling back to placeholders.
 */
@Composable
fun ProfileScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    val me = c.me
    Column(Modifier.fillMaxSize()) {
        NavBar {
            // Opens SettingsScreen, whose NavBar leads back to this screen.
            IconBtn(Ic.Gear, "Paramètres", { c.go(Screen.SETTINGS) })
        }
        ScreenColumn(true) {
            LargeTitle("Profil")

            Group {
                // Carte du compte : avatar, nom, e-mail et forfait.
                Row(
                    Modifier.fillMaxWidth().padding(13.dp, 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tag text. A user whose entitlement is not active gets 'Compte gratuit'. With
                    // an active entitlement, takeUnless yields null, so the plan name is used. If
                    // me is null, or an active plan has no name, the chain ends at the ellipsis.
                    val role = me
                        ?.takeUnless { it.entitlement?.active == true }
                        ?.let { "Compte gratuit" }
                        ?: me?.entitlement?.planName
                        ?: "…"
                    Avatar(initialsOf(me?.user?.name), green = true)
                    Spacer(Modifier.width(12.dp))
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        Text(
                            me?.user?.name ?: "Compte",
                            fontWeight = FontWeight.Medium, fontSize = 17.sp,
                            color = t.label,
                        )
                        Text(me?.user?.email ?: "—", color = t.label3)
                    }
                    Tag(role)
                }
            }

            Spacer(Modifier.height(12.dp))

            // Trois chiffres clés.
            val stats = c.stats
            // Traffic is upload plus download, with missing stats counted as zero so bytesLabel
            // still returns a unit. For example, 700_000_000 up and 800_000_000 down give ("1,5",
            // "Go").
            val (dVal, dUnit) = bytesLabel((stats?.bytesUp ?: 0L) + (stats?.bytesDown ?: 0L))
            val (sVal, sUnit) = durationOnline(stats?.seconds ?: 0L)
            // The remaining-days tile shows a number only for an active entitlement; otherwise it
            // shows a dash next to the unit.
            val active = me?.entitlement?.active == true
            Triplet(
                listOf(
                    Triple("protégés", if (stats == null) "—" else dVal, dUnit),
                    Triple("en ligne", if (stats == null) "—" else sVal, sUnit),
                    Triple("restant", if (active) me?.entitlement?.daysRemaining.toString() else "—", "jours"),
                ),
            )

            Spacer(Modifier.height(20.dp))

            Group {
                IconRow(
                    Ic.Card, "Abonnement", me?.entitlement?.planName ?: "Aucun",
                    onClick = { c.go(Screen.SUBSCRIPTION) },
                )
                // The device count falls back to 0 when me is null.
                IconRow(
                    Ic.Phone, "Mes appareils", "${me?.devicesUsed ?: 0} lié(s)",
                    onClick = { c.go(Screen.DEVICES) },
                )
                IconRow(
                    Ic.Globe, "Serveurs",
                    onClick = { c.go(Screen.SERVERS) },
                )
            }

            Spacer(Modifier.height(20.dp))

            Group {
                IconRow(Ic.UserPlus, "Inviter un ami", onClick = { c.go(Screen.INVITE) })
                IconRow(Ic.Help, "Aide", onClick = { c.go(Screen.HELP) })
                IconRow(
                    Ic.Key, "Vérifier un paiement", onClick = { c.go(Screen.PAYMENT_VERIFY) },
                )
                // Logout is handed entirely to the controller; this screen does not navigate
                // anywhere afterwards itself.
                IconRow(
                    Ic.Arrow, "Déconnexion",
                    onClick = { c.logout() },
                )
            }
        }
    }
}

/** Paramètres & confidentialité. */
@Composable
fun SettingsScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    Column(Modifier.fillMaxSize()) {
        NavBar("Profil", { c.back() })
        ScreenColumn {
            LargeTitle("Paramètres")

            GroupHeader("Connexion")
            Group {
                // SettingsRows, DnsProtectionRow and PreferenceRows all receive the tokens and the
                // controller, and render their own rows inside the surrounding groups.
                SettingsRows(t, c)
            }
            GroupFooter(
                "Le kill switch empêche toute donnée de sortir sans protection si le " +
                    "tunnel tombe. Android le gère lui-même : touche la rangée, choisis " +
                    "Sentinelle VPN, puis active « VPN permanent » et « Bloquer les " +
                    "connexions sans VPN »."
            )

            GroupHeader("Fichier de secours")
            Group {
                IconRow(
                    Ic.Phone, "Importer un fichier .bvpn", "",
                    onClick = { c.platform.pickOfflineFile() },
                    trailing = { Chev() },
                )
            }
            GroupFooter(
                "Le support peut t'envoyer un fichier .bvpn (WhatsApp, e-mail). Il ne " +
                    "fonctionne que sur ce téléphone, une seule fois, et pour une durée courte."
            )

            GroupHeader("Confidentialité")
            Group {
                DnsProtectionRow(t, c)
                // Static row with a fixed secondary text and no click handler.
                IconRow(Ic.Doc, "Journaux de connexion", "Aucun enregistré")
            }
            GroupFooter(
                "Sans protection, les noms des sites visités passent par le résolveur de " +
                    "ton opérateur, hors du tunnel."
            )

            GroupHeader("Application")
            Group {
                PreferenceRows(t, c)
                IconRow(Ic.Spark, "Quoi de neuf", onClick = { c.go(Screen.CHANGELOG) })
                // The version text is built from a string resource holding the version name. In
                // debug builds only, a second suffix resource is appended.
                IconRow(
                    Ic.Gear, "Version", "",
                    trailing = {
                        Text(
                            stringResource(R.string.settings_version_full, BuildConfig.VERSION_NAME) +
                                (if (BuildConfig.DEBUG) stringResource(R.string.settings_version_test_suffix) else ""),
                            color = t.label3,
                        )
                    },
                )
            }

            // The danger-toned logout row appears only when the controller reports a signed-in
            // session.
            if (c.signedIn) {
                Spacer(Modifier.height(20.dp))
                Group {
                    IconRow(
                        Ic.Arrow, "Déconnexion", tone = IconTone.Danger,
                        onClick = { c.logout() },
                    )
                }
            }

            // The footer repeats the version name and appends ' · test' in debug builds, following
            // the same debug check as the Version row.
            FinePrint("Sentinelle VPN ${BuildConfig.VERSION_NAME}" +
                      if (BuildConfig.DEBUG) " · test" else "")
        }
    }
}

/** Mon abonnement — abonnement actuel + forfaits à recharger. */
@Composable
fun SubscriptionScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    // Entitlement and subscription are read separately and either can be null. The entitlement
    // drives the active or expired wording, and the subscription drives the billing cycle and
    // duration.
    val entitlement = c.me?.entitlement
    val sub = c.me?.subscription
    val active = entitlement?.active == true
    Column(Modifier.fillMaxSize()) {
        NavBar("Profil", { c.back() })
        ScreenColumn {
            LargeTitle("Abonnement")

            // Carte du forfait actuel.
            Banknote(height = 196.dp) {
                Column(Modifier.fillMaxSize().padding(12.dp, 10.dp)) {
                    // The label falls back to 'Premium' when active with no plan name, and shows
                    // 'Aucun forfait' otherwise. For the price, a missing subscription gives null,
                    // billingCycle 'monthly' gives 'MENSUEL', and any other cycle gives 'PAIEMENT
                    // UNIQUE'. price2 is set only in the monthly case.
                    CurrentPlanCard(
                        label = if (active) entitlement?.planName ?: "Premium" else "Aucun forfait",
                        detail = if (active) "${entitlement?.daysRemaining} jours restants"
                                 else "Expiré · choisis un forfait",
                        price = if (sub == null) null
                                else if (sub.billingCycle == "monthly") "MENSUEL"
                                else "PAIEMENT UNIQUE",
                        price2 = sub?.billingCycle?.takeIf { it == "monthly" }?.let { "FCFA / mois" },
                        color = t.label,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            Group {
                // The duration comes from the subscription, not the entitlement, so it still shows
                // when the entitlement is inactive.
                IconRow(
                    Ic.Doc, "Période en cours",
                    if (sub == null) "Aucune période en cours"
                    else "Forfait illimité · ${sub.durationDays} jours",
                )
                // The icon and the label switch on the same active check, and both branches
                // navigate to PLANS.
                IconRow(
                    if (entitlement?.active == true) Ic.Plus else Ic.Bolt,
                    if (entitlement?.active == true) "Prolonger" else "Activer un forfait",
                    tone = IconTone.Accent,
                    onClick = { c.go(Screen.PLANS) },
                )
            }

            // Shown only when activationPending is exactly true; a null entitlement hides it.
            if (entitlement?.activationPending == true) {
                GroupFooter(
                    "Activation en cours : ton paiement est confirmé, l'accès arrive dans quelques instants.",
                )
            }

            // This row also goes to PLANS; only its secondary text depends on active.
            Stack {
                SmallRow(
                    spec = Ic.Export,
                    primary = "Comparer tous les forfaits",
                    secondary = if (active) "Voir l'historique et les forfaits" else "Voir les forfaits",
                    tone = IconTone.Accent,
                    onClick = { c.go(Screen.PLANS) },
                )
            }
        }
    }
}

/**
 * Counts whole days from start to end by integer-dividing the millisecond difference by
 * 86_400_000, which truncates toward zero. So 36 hours gives 1 and minus 36 hours gives -1. If
 * either string fails Instant.parse, the result is 0.
 */
internal fun daysBetween(start: String, end: String): Int = runCatching {
    ((Instant.parse(end).toEpochMilli() - Instant.parse(start).toEpochMilli()) / 86_400_000L)
        .toInt()
}.getOrDefault(0)

/** Mes appareils. */
@Composable
fun DevicesScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    // Splits c.devices in two. The first entry flagged current stands for this phone, and every
    // entry not flagged current is listed under the other devices. Any further entries flagged
    // current appear in neither place.
    val current = c.devices.firstOrNull { it.current }
    val others = c.devices.filter { !it.current }
    Column(Modifier.fillMaxSize()) {
        NavBar("Profil", { c.back() })
        ScreenColumn {
            LargeTitle("Mes appareils")

            GroupHeader("Cet appareil")
            Group {
                IconRow(
                    Ic.Phone, current?.name ?: Build.MODEL,
                    "Cet appareil · ${if (current != null) "lié" else "non lié"}",
                    trailing = {
                        // Point « lié/non lié », accent lumineux si non lié.
                        Box(
                            Modifier.size(7.dp).clip(CircleShape)
                                .background(if (current != null) t.mint else t.accent),
                        )
                    },
                )
            }

            // Autres appareils liés au compte.
            if (others.isNotEmpty()) {
                GroupHeader("Autres appareils")
                Group {
                    // Each row is wrapped in a clickable Box, so a single tap calls c.revoke for
                    // that device directly. The IconRow itself receives no onClick.
                    others.forEach { device ->
                        Box(
                            Modifier.fillMaxWidth().clickable {
                                c.revoke(device)
                            },
                        ) {
                            IconRow(
                                Ic.Phone, device.name, "Délier",
                                tone = IconTone.Danger,
                                trailing = { Chev() },
                            )
                        }
                    }
                }
            }

            // The device limit falls back to 1 when me or devicesLimit is null.
            GroupFooter(
                "Ton forfait couvre ${c.me?.devicesLimit ?: 1} appareil(s). Retirer un " +
                    "appareil libère sa place ; la coupure de son tunnel en cours n'est " +
                    "pas immédiate."
            )
            // Shows the controller's shared error field, the same one HelpScreen's e-mail action
            // resets to null.
            GroupFooter(c.error, true)

            Stack {
                // The same c.logout call used by the profile and settings screens.
                SmallRow(
                    spec = Ic.Arrow,
                    primary = "Se déconnecter",
                    onClick = { c.logout() },
                )
            }

            GroupFooter(
                "Pour utiliser ton compte sur un autre téléphone, installe " +
                "l'application et connecte-toi avec ton e-mail."
            )
        }
    }
}

/** Parrainage. */
@Composable
fun InviteScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    // code is null whenever c.referral or its code is null. The copy, share and row labels below
    // all branch on that.
    val code = c.referral?.code
    Column(Modifier.fillMaxSize()) {
        NavBar("Profil", { c.back() })
        ScreenColumn(centered = true) {
            Mascot(
                Modifier.width(150.dp).padding(top = 6.dp, bottom = 10.dp),
            )
            DisplayTitle("Invite tes proches.", align = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            Lead(
                "Partage ton code : chaque inscription faite avec lui est rattachée à ton compte.",
                align = TextAlign.Center,
            )

            Spacer(Modifier.height(18.dp))
            Group {
                // Le code et son bouton « Partager ».
                Row(
                    Modifier.fillMaxWidth().padding(13.dp, 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconPlate(size = 26.dp, radius = 8.dp, bg = t.accentSoft) {
                        Text("💚", fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(13.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Ton code",
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            color = t.label,
                        )
                        Text(
                            code ?: "…",
                            color = t.accent,
                            // Toucher le code le copie dans le presse-papiers.
                            modifier = Modifier.clickable(enabled = code != null) {
                                // Copies the code under a clipboard label and confirms with a
                                // toast. The let also guards the body, although clickable is
                                // already disabled without a code.
                                code?.let { c.platform.copy("Code parrain", it); c.showToast("Code copié.") }
                            },
                        )
                    }
                    // Sharing does nothing while code is null; otherwise the code is placed at the
                    // end of the share message.
                    Btn(
                        label = "Partager",
                        onClick = { code?.let { c.platform.share("Rejoins-moi sur Azurlink ! À l'inscription, entre mon code parrain : $it") } },
                        height = 34.dp,
                    )
                }
            }

            // Shows the shared controller error under the code group, as DevicesScreen does.
            GroupFooter(c.error, true)

            Stack {
                // The label changes once a code exists. Either way, the tap calls c.loadReferral,
                // and the secondary text warns that the previous code stops being accepted.
                SmallRow(
                    Ic.Doc,
                    if (code != null) "Générer un nouveau code" else "Générer mon code",
                    "L'ancien cesse d'être accepté",
                ) {
                    c.loadReferral()
                }
                // The trailing lambda is this row's click handler and navigates to REFERRAL_TERMS.
                SmallRow(
                    spec = Ic.Doc,
                    primary = "Mes parrainages",
                    secondary = "Voir la liste",
                ) { c.go(Screen.REFERRAL_TERMS) }
            }
        }
    }
}

/** Aide & support. */
@Composable
fun HelpScreen(ctx: ShellContext) {
    val c = ctx.c
    val t = LocalTokens.current
    // Holds the index into FAQ of the expanded answer. rememberSaveable keeps it across
    // configuration changes such as rotation.
    var open by rememberSaveable { mutableIntStateOf(-1) } // question ouverte ; -1 = aucune
    Column(Modifier.fillMaxSize()) {
        NavBar("Retour", { c.back() })
        ScreenColumn {
            LargeTitle("Aide")

            GroupHeader("Questions fréquentes")
            Group {
                // Accordéon : une seule question ouverte à la fois.
                FAQ.forEachIndexed { i, (q, a) ->
                    Column {
                        // Tapping the open question sets -1 to collapse it, and tapping another
                        // question replaces the index. With 2 open, tapping 4 sets 4, and tapping
                        // 4 again sets -1.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { open = if (open == i) -1 else i }
                                .padding(13.dp, 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                q,
                                fontSize = 13.5.sp, fontWeight = FontWeight.Medium, color = t.label,
                                lineHeight = 18.sp,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(8.dp))
                            // The chevron points up only on the row whose index matches open.
                            OvalChevron(
                                up = open == i,
                                color = t.label3,
                                modifier = Modifier.size(9.dp, 6.dp),
                            )
                        }
                        if (open == i) {
                            Text(
                                a,
                                fontSize = 13.sp, color = t.label2, lineHeight = 20.sp,
                                modifier = Modifier.fillMaxWidth().padding(12.dp, 0.dp, 13.dp, 12.dp),
                            )
                        }
                    }
                }
            }

            GroupHeader("Plus aucun serveur ?")
            Group {
                // Both flows are collected as Compose state, so the row updates when ServerBus
                // emits. The shown server is the one whose configId equals the active value; with
                // no match, including an empty list, the row keeps the loading text.
                val active by ServerBus.active.collectAsState()
                val activeServer = ServerBus.servers.collectAsState().value.firstOrNull { it.configId == active }
                IconRow(
                    Ic.Globe, "Serveur actuel",
                    if (activeServer != null) "Connecté à ${activeServer.label} (${Regions.countryName(activeServer.region)})"
                    else "Chargement…",
                )
                IconRow(
                    Ic.Bolt, "Basculer sur un autre serveur",
                    "Toucher un serveur de la liste suffit",
                    onClick = { c.go(Screen.SERVERS) },
                )
                IconRow(
                    Ic.Globe, "Réessayer la découverte",
                    "Interroger de nouveau les sources",
                    onClick = { c.refreshAll() },
                )
                // HelpImportRow(t, c) returns a function value, which the trailing () calls at
                // once inside this group.
                HelpImportRow(t, c)()
            }

            GroupHeader("Nous contacter")
            Group {
                // Both the displayed number and the deep link are resolved through Support, with
                // the activity passed in.
                IconRow(
                    iconBitmap = R.drawable.ic_brand_whatsapp, primary = "WhatsApp",
                    secondary = "${Support.whatsappTelephone(ctx.activity)} · 8h – 22h",
                    tone = IconTone.Accent,
                    onClick = { tryOpen(ctx.activity, Support.whatsappDeepLink(ctx.activity)) },
                )
                IconRow(
                    iconBitmap = R.drawable.ic_brand_telegram, primary = "Telegram",
                    secondary = Support.TELEGRAM_HANDLE, tone = IconTone.Accent,
                    onClick = { tryOpen(ctx.activity, Support.telegram().toUri()) },
                )
                // ACTION_SENDTO with a mailto: URI targets e-mail apps. runCatching swallows the
                // exception when no app can handle it, so the tap does nothing instead of
                // crashing, and c.error is cleared in both cases.
                IconRow(
                    spec = Ic.Phone, primary = "E-mail",
                    secondary = "Réponse sous 24 h",
                    onClick = {
                        val send = Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse("mailto:${Support.email}"),
                        ).putExtra(Intent.EXTRA_SUBJECT, "Aide Sentinelle VPN")
                        runCatching { ctx.activity.startActivity(send) }
                        c.error = null
                    },
                )
            }

            GroupHeader("Confidentialité")
            Group {
                IconRow(
                    Ic.Shield, "Qu'est-ce que le kill switch ?",
                    "Bloque Internet si le VPN tombe",
                    trailing = { Chev() },
                )
                IconRow(
                    Ic.Doc, "Quelles données sont collectées ?",
                    "Voir la politique de confidentialité",
                    trailing = { Chev() },
                )
            }
        }
    }
}
