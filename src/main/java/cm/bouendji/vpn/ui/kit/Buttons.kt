/*
 * Builds the app's tappable controls from theme tokens read through LocalTokens: a general button
 * whose kind picks a background and foreground pair, a full-width variant that delegates to it, a
 * compact navigation action, a rounded pill, and a column that spaces them. Each control draws its
 * label through T and any icon through Icon, both tinted with the same foreground, so one kind
 * sets the color of text, icon and spinner together. None of them keeps state; a tap goes straight
 * to the onClick the caller passes.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.LocalTokens

/**
 * Bouton à libellé. Désactivé ou occupé ([loading]), il ne répond plus au toucher ; occupé, il
 * garde son libellé et montre un indicateur à sa gauche.
 */
@Composable
fun Btn(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.FILLED,
    icon: Ic? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = 50.dp,
) {
    val t = LocalTokens.current
    // The pair is (background, foreground); for example TINTED gives accentText on accentSoft, and
    // PLAIN has a transparent background so only the text shows.
    val (bg, fg) = when (kind) {
        BtnKind.FILLED -> t.accent to t.onAccent
        BtnKind.TINTED -> t.accentSoft to t.accentText
        BtnKind.GRAY -> t.fill to t.label
        BtnKind.PLAIN -> Color.Transparent to t.accentText
    }
    // clip comes before background so the fill gets the 12dp corners, and clickable comes before
    // padding so the whole rounded area takes touches. heightIn sets only a minimum, so taller
    // content can grow the button. The 0.45 alpha depends on enabled alone, so a loading button
    // keeps full opacity while refusing taps.
    Row(
        modifier
            .heightIn(min = height)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading wins over the icon: when both are set, only the spinner is drawn in the leading
        // slot.
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            Icon(icon, fg, 18.dp)
            Spacer(Modifier.width(8.dp))
        }
        // maxLines 1 with T's ellipsis overflow cuts a long label instead of wrapping it and
        // growing the button.
        T(label, fg, 16.sp, FontWeight.SemiBold, maxLines = 1)
    }
}

/** Bouton pleine largeur. */
@Composable
fun BlockBtn(
    label: String,
    onClick: () -> Unit,
    kind: BtnKind = BtnKind.FILLED,
    icon: Ic? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Every option is passed through except modifier and height: the width is forced to full and
    // the minimum height rises from 50dp to 52dp.
    Btn(label, onClick, Modifier.fillMaxWidth(), kind, icon, enabled, loading, height = 52.dp)
}

/** Action d'une barre de navigation : icône et libellé. */
@Composable
fun IconBtn(icon: Ic, label: String, onClick: () -> Unit) {
    val t = LocalTokens.current
    // Unlike Btn, it has no enabled flag and always accepts taps; icon and text both use
    // accentText.
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, t.accentText, 18.dp)
        Spacer(Modifier.width(6.dp))
        T(label, t.accentText, 15.sp)
    }
}

/** Pastille cliquable (forfait de la barre d'accueil) ; [warn] : teinte d'alerte. */
@Composable
fun Capsule(text: String, warn: Boolean = false, onClick: () -> Unit) {
    val t = LocalTokens.current
    // RoundedCornerShape(50) is a percentage, so each corner takes half of the 30dp height and the
    // ends are fully round. warn switches the background (goldSoft) and the text color (goldText)
    // together.
    Row(
        Modifier.height(30.dp).clip(RoundedCornerShape(50)).background(if (warn) t.goldSoft else t.accentSoft)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T(text, if (warn) t.goldText else t.accentText, 13.sp, FontWeight.SemiBold, maxLines = 1)
    }
}

/** Pile verticale de boutons ou de rangées. */
@Composable
fun Stack(content: @Composable ColumnScope.() -> Unit) {
    // spacedBy puts 10dp only between children, not before the first or after the last; the 18dp
    // top padding separates the stack from what is above it.
    Column(
        Modifier.fillMaxWidth().padding(top = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
