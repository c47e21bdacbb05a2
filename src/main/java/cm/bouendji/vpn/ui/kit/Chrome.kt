/*
 * Screen furniture shared by screens: a top bar below the status bar, a modal bottom sheet over a
 * scrim, a toast placed inside a caller's Box, and a helper that hands a URI to another app. The
 * composables take colors from LocalTokens and draw nothing when their input says so (sheet
 * closed, toast text null, back label or handler missing). Callers can therefore call them on
 * every composition and drive visibility from their own state.
 */
package cm.bouendji.vpn.ui.kit

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.LocalTokens

/** Barre de navigation : retour libellé [back] à gauche (si [onBack]), actions [trailing] à droite. */
@Composable
fun NavBar(back: String? = null, onBack: (() -> Unit)? = null, trailing: @Composable RowScope.() -> Unit = {}) {
    val t = LocalTokens.current
    // statusBarsPadding comes before height, so the bar's total height is the status bar inset
    // plus 48dp rather than 48dp shared with the inset.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back control needs both the label and the handler; if either is null the left side
        // stays empty.
        if (back != null && onBack != null) {
            Row(
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onBack)
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T("‹ ", t.accentText, 22.sp)
                T(back, t.accentText, 16.sp, maxLines = 1)
            }
        }
        // The weighted spacer takes all free width, which keeps the trailing actions at the right
        // edge whether or not the back control is shown.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

/** Feuille du bas, sur un voile ; toucher le voile appelle [onDismiss]. */
@Composable
fun Sheet(open: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Returning early removes both the sheet and its scrim from composition, so nothing intercepts
    // taps while it is closed.
    if (!open) return
    val t = LocalTokens.current
    // Keying pointerInput on onDismiss restarts the tap detector when a new callback is passed, so
    // the veil does not call an old one. BottomCenter places the sheet at the bottom of the
    // full-size veil.
    Box(
        Modifier.fillMaxSize().background(t.scrim).pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(t.bg)
                // Taps on the sheet itself must not reach the veil behind it.
                .pointerInput(Unit) { detectTapGestures { } }
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** Message bref en bas de l'écran ; rien si [text] est nul. */
@Composable
fun BoxScope.Toast(text: String?) {
    // Only null hides the toast; an empty string still draws an empty pill.
    if (text == null) return
    val t = LocalTokens.current
    // The outer padding comes before clip and background, so the 24dp side margins and the 96dp
    // gap above the navigation bar stay outside the pill, while the later padding sits inside it.
    Box(
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
            .clip(RoundedCornerShape(50)).background(t.hud).padding(horizontal = 18.dp, vertical = 11.dp),
    ) {
        T(text, t.onHud, 14.sp, align = TextAlign.Center)
    }
}

/** Ouvre [uri] dans l'application qui le prend en charge ; sans effet si aucune ne le fait. */
fun tryOpen(context: Context, uri: Uri) {
    // runCatching swallows any exception from startActivity, including ActivityNotFoundException
    // when no app handles the URI; the failure is neither returned nor logged.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}
