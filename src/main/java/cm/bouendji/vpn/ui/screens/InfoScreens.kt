package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import cm.bouendji.vpn.BuildConfig
import cm.bouendji.vpn.R
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupFooter
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.IconRow
import cm.bouendji.vpn.ui.kit.LargeTitle
import cm.bouendji.vpn.ui.kit.NavBar

/** Quoi de neuf : la ligne de version de l'application. */
@Composable
fun ChangelogScreen(ctx: ShellContext) {
    val c = ctx.c
    Column(Modifier.fillMaxSize()) {
        NavBar("Paramètres", { c.back() })
        ScreenColumn {
            LargeTitle("Quoi de neuf")
            Group {
                IconRow(
                    Ic.Spark, "Version",
                    stringResource(R.string.settings_version_full, BuildConfig.VERSION_NAME) +
                        (if (BuildConfig.DEBUG) stringResource(R.string.settings_version_test_suffix) else ""),
                )
            }
        }
    }
}

/** Mes parrainages : ce que l'API renvoie du parrainage (chargé à l'entrée de l'écran d'invitation). */
@Composable
fun ReferralsScreen(ctx: ShellContext) {
    val c = ctx.c
    val referral = c.referral
    Column(Modifier.fillMaxSize()) {
        NavBar("Inviter", { c.back() })
        ScreenColumn {
            LargeTitle("Mes parrainages")
            Group {
                IconRow(Ic.Doc, "Ton code", referral?.code ?: "…")
            }
            GroupFooter(c.error, true)
        }
    }
}
