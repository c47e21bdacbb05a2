/*
 * Provides the small visual pieces that screens build with. Each one reads its colors from
 * LocalTokens.current during composition, so it follows whichever Tokens the shell provides. Text
 * goes through T and icons through Icon with an Ic value. Elements that take an optional callback
 * add Modifier.clickable only when the callback is non-null, and are not clickable otherwise.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens

/** Étiquette en pilule ; teinte d'accent par défaut. */
@Composable
fun Tag(text: String, color: Color = LocalTokens.current.accentText, bg: Color = LocalTokens.current.accentSoft) {
    // RoundedCornerShape(50) rounds each corner by 50 percent of the shorter side, so the tag
    // stays a pill at any width.
    Box(Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp)) {
        T(text, color, 11.sp, FontWeight.SemiBold, maxLines = 1)
    }
}

/** Initiales des deux premiers mots de [name] ("Jean Paul Ndam" → "JP"), "?" sans nom. */
fun initialsOf(name: String?): String =
    name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }

/** Pastille ronde aux initiales ; [green] : pleine teinte d'accent. */
@Composable
fun Avatar(text: String, size: Dp = 32.dp, green: Boolean = false, onClick: (() -> Unit)? = null) {
    val t = LocalTokens.current
    Box(
        Modifier.size(size).clip(CircleShape).background(if (green) t.accent else t.accentSoft)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The text size scales with the disc: at the 32 dp default, 32 × 0.38 gives 12.16 sp.
        T(text, if (green) t.onAccent else t.accentText, (size.value * 0.38f).sp, FontWeight.SemiBold, maxLines = 1)
    }
}

/** Illustration d'en-tête : l'icône sur un disque teinté. */
@Composable
fun PermArt(icon: Ic, size: Dp = 96.dp) {
    val t = LocalTokens.current
    Box(Modifier.size(size).clip(CircleShape).background(t.accentSoft), contentAlignment = Alignment.Center) {
        // The icon takes 42 percent of the disc, so the 96 dp default gives an icon of about 40
        // dp.
        Icon(icon, t.accent, size * 0.42f)
    }
}

/** Point d'état entouré de son halo. */
@Composable
fun StatusDot(color: Color, halo: Color) {
    // The 8 dp dot sits centered in a 16 dp halo, leaving a 4 dp ring of halo on every side.
    Box(Modifier.size(16.dp).clip(CircleShape).background(halo), contentAlignment = Alignment.Center) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
    }
}

/**
 * Trois chiffres côte à côte : chaque triplet est (libellé, valeur, unité). [icons] et [actions]
 * sont pris au même indice ; une case avec action est cliquable.
 */
@Composable
fun Triplet(
    items: List<Triple<String, String, String>>,
    icons: List<Ic>? = null,
    actions: List<(() -> Unit)?>? = null,
) {
    val t = LocalTokens.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tile has weight 1f, so the tiles share the width equally whatever their number. A
        // missing icon or action at an index, from a shorter or null list, just leaves that tile
        // without one.
        items.forEachIndexed { i, (label, value, unit) ->
            val action = actions?.getOrNull(i)
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(t.surface)
                    .then(if (action != null) Modifier.clickable(onClick = action) else Modifier)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The tile stacks icon, value, unit and label from top to bottom, so the label is
                // drawn last even though it comes first in the triple.
                icons?.getOrNull(i)?.let { Icon(it, t.label2, 14.dp) }
                T(value, t.label, 20.sp, FontWeight.SemiBold, Fonts.mono, maxLines = 1)
                T(unit, t.label2, 11.sp, maxLines = 1)
                T(label, t.label2, 12.sp, maxLines = 1)
            }
        }
    }
}

/** Dégradé « billet » entre [start] et [end]. */
fun noteBrush(start: Color, end: Color): Brush = Brush.linearGradient(listOf(start, end))

/** Carte façon billet ; ses enfants se placent avec `align`. */
@Composable
fun Banknote(height: Dp = 200.dp, content: @Composable BoxScope.() -> Unit) {
    val t = LocalTokens.current
    val shape = RoundedCornerShape(16.dp)
    // The border uses the same shape as the clip, so its 1 dp edge follows the rounded corners.
    Box(
        Modifier.fillMaxWidth().height(height).clip(shape).background(noteBrush(t.noteStart, t.noteEnd))
            .border(1.dp, t.noteEdge, shape),
        content = content,
    )
}

/** Contenu d'un [Banknote] : forfait, détail, prix (deux lignes facultatives), dans la couleur [color]. */
@Composable
fun CurrentPlanCard(label: String, detail: String, price: String?, price2: String?, color: Color) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) lets the label take the width the price column leaves free, wrapping onto
            // at most two lines.
            T(label, color, 28.sp, FontWeight.SemiBold, Fonts.display, maxLines = 2, modifier = Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // Each price line is drawn only when it is non-null, so the right column may be
                // empty.
                if (price != null) T(price, color, 11.sp, FontWeight.SemiBold, Fonts.mono, letterSpacing = 1.4.sp)
                if (price2 != null) T(price2, color, 11.sp, fontFamily = Fonts.mono)
            }
        }
        Spacer(Modifier.height(6.dp))
        T(detail, color, 15.sp)
    }
}

/** Barres de qualité selon la latence : 3 sous 150 ms, 2 sous 400 ms, 1 au-delà, 0 sans mesure. */
@Composable
fun Bars(latencyMs: Int?) {
    val t = LocalTokens.current
    // For example, 120 ms lights 3 bars, 150 ms lights 2, 399 ms lights 2 and 400 ms lights 1.
    val lit = when {
        latencyMs == null -> 0
        latencyMs < 150 -> 3
        latencyMs < 400 -> 2
        else -> 1
    }
    Row(Modifier.height(14.dp).padding(end = 6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        for (i in 1..3) {
            // Bar i is 4i + 2 dp tall, giving 6, 10 and 14 dp. The row's bottom alignment makes
            // them rise from left to right, and the last one fills the 14 dp height.
            Box(Modifier.width(3.dp).height((4 * i + 2).dp).clip(RoundedCornerShape(1.dp)).background(if (i <= lit) t.accent else t.fill))
        }
    }
}

/** Jauge horizontale remplie à [fraction] (0..1), aux couleurs du billet. */
@Composable
fun Meter(fraction: Float) {
    val t = LocalTokens.current
    Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(t.noteLine)) {
        // fraction is clamped first, so 1.4 draws a full track and -0.2 an empty one; fillMaxWidth
        // treats it as a share of the track's width.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(t.noteInk))
    }
}
