package cm.bouendji.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.ui.theme.LocalTokens

/** Hauteur réservée en bas pour la barre d'onglets. */
private val TAB_SPACE = 84.dp

/** Hauteur réservée en bas pour une [CtaBar]. */
private val CTA_SPACE = 110.dp

/**
 * Corps défilant d'un écran, avec ses marges. [hasTab] et [bottomPad] laissent la place de la barre
 * d'onglets et d'une [CtaBar] ; [centered] centre le contenu.
 */
@Composable
fun ScreenColumn(
    hasTab: Boolean = false,
    bottomPad: Boolean = false,
    centered: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        content()
        Spacer(Modifier.navigationBarsPadding().height(24.dp + (if (hasTab) TAB_SPACE else 0.dp) + (if (bottomPad) CTA_SPACE else 0.dp)))
    }
}

/** Barre d'action fixée en bas de l'écran, au-dessus des onglets si [hasTab]. */
@Composable
fun BoxScope.CtaBar(hasTab: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(LocalTokens.current.bg)
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp + (if (hasTab) TAB_SPACE else 0.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
