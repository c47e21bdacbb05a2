/*
 * Supplies building blocks for settings-style lists: Group is the rounded card, Divider the line
 * between rows, ListRow the general row, and IconRow and SmallRow narrower entry points that map a
 * tone onto ListRow's colors. Small controls sit alongside them: a segmented selector, a radio
 * dot, a canvas-drawn triangle, plus plates and chevrons used as row decorations. All colors come
 * from LocalTokens. None of these keeps state; selections and clicks go back to the caller as
 * indices or callbacks.
 */
package cm.bouendji.vpn.ui.kit

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.LocalTokens

/** Carte groupant des rangées. */
@Composable
fun Group(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background, so the surface gets the 12dp corners and the rows' own
    // drawing, click ripples included, is clipped to the card.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(LocalTokens.current.surface),
        content = content,
    )
}

/** Filet entre deux rangées, décalé de [inset] à gauche. */
@Composable
fun Divider(inset: Dp = 16.dp) {
    // padding comes before fillMaxWidth, so the 1dp line starts at inset and runs to the right
    // edge; an inset of 0.dp gives a full-width line.
    Box(Modifier.padding(start = inset).fillMaxWidth().height(1.dp).background(LocalTokens.current.separator))
}

/** Pastille carrée arrondie qui porte une icône. */
@Composable
fun IconPlate(size: Dp = 30.dp, radius: Dp = 8.dp, bg: Color, content: @Composable BoxScope.() -> Unit) {
    // size and radius are independent; a radius of half the size, such as 15dp on 30dp, makes a
    // circle.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(radius)).background(bg),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Chevron de fin de rangée. */
@Composable
fun Chev() {
    T("›", LocalTokens.current.label3, 22.sp)
}

/** Petit chevron plein, pointe en haut si [up]. */
@Composable
fun OvalChevron(up: Boolean, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The triangle spans the whole canvas, so the caller's modifier must give it a size; a
        // Canvas without one measures to zero and draws nothing. For a 10 by 6 canvas with up
        // true, the points are (0,6), (5,0) and (10,6).
        val tip = if (up) 0f else size.height
        val base = if (up) size.height else 0f
        drawPath(
            Path().apply { moveTo(0f, base); lineTo(size.width / 2f, tip); lineTo(size.width, base); close() },
            color,
        )
    }
}

/**
 * Rangée de liste : icône sur pastille colorée (ou [leading]), titre, sous-titre, valeur à droite,
 * [trailing], chevron. Cliquable si [onClick] est donné.
 */
@Composable
fun ListRow(
    title: String,
    icon: Ic? = null,
    iconColor: Color = LocalTokens.current.accent,
    leading: (@Composable () -> Unit)? = null,
    subtitle: String? = null,
    value: String? = null,
    chevron: Boolean = false,
    destructive: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val t = LocalTokens.current
    // clickable is added only when onClick is set, so other rows show no ripple and are not
    // announced as clickable. Because it precedes padding, the whole row including padding takes
    // the tap.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // leading wins over icon: when both are given, only leading is drawn. The icon is drawn in
        // white on the iconColor plate.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        } else if (icon != null) {
            IconPlate(bg = iconColor) { Icon(icon, Color.White, 16.dp) }
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the text column all remaining width, so value, trailing and chevron
        // keep their natural size and a long title wraps.
        Column(Modifier.weight(1f)) {
            T(title, if (destructive) t.danger else t.label, 16.sp)
            // isNullOrBlank also hides a whitespace-only subtitle and smart-casts it to non-null
            // for T.
            if (!subtitle.isNullOrBlank()) T(subtitle, t.label2, 13.sp, lineHeight = 17.sp)
        }
        // The right side is always drawn in the order value, trailing, chevron, each with an 8dp
        // gap only when present.
        if (value != null) {
            Spacer(Modifier.width(8.dp))
            T(value, t.label2, 15.sp, maxLines = 1)
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
        if (chevron) {
            Spacer(Modifier.width(8.dp))
            Chev()
        }
    }
}

/** Teinte de l'icône d'une [IconRow] ; [Danger] teinte aussi le titre. */
enum class IconTone { Neutral, Accent, Danger }

/** Rangée à icône : [spec] ou l'image [iconBitmap], texte [primary] et [secondary]. */
@Composable
fun IconRow(
    spec: Ic? = null,
    primary: String,
    secondary: String? = null,
    tone: IconTone = IconTone.Neutral,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    @DrawableRes iconBitmap: Int? = null,
) {
    val t = LocalTokens.current
    // When iconBitmap is set it becomes ListRow's leading slot, which replaces the spec icon. The
    // 30dp image clipped at 8dp matches IconPlate's default size. No value or chevron is passed,
    // so an IconRow never shows them.
    ListRow(
        title = primary,
        icon = spec,
        iconColor = when (tone) {
            // The tone sets the plate color, and Danger also makes the title red through
            // destructive.
            IconTone.Neutral -> t.inkIcon
            IconTone.Accent -> t.accent
            IconTone.Danger -> t.danger
        },
        leading = iconBitmap?.let { id ->
            { Image(painterResource(id), null, Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))) }
        },
        subtitle = secondary,
        destructive = tone == IconTone.Danger,
        onClick = onClick,
        trailing = trailing,
    )
}

/** Rangée d'action isolée, sur sa propre carte. */
@Composable
fun SmallRow(
    spec: Ic,
    primary: String,
    secondary: String? = null,
    tone: IconTone = IconTone.Neutral,
    onClick: () -> Unit,
) {
    // The arguments map by position onto IconRow's first five parameters: spec, primary,
    // secondary, tone and onClick.
    Group { IconRow(spec, primary, secondary, tone, onClick) }
}

/** Sélecteur à segments ; [selected] est l'indice de l'option active. */
@Composable
fun Segmented(options: List<String>, selected: Int, onChange: (Int) -> Unit) {
    val t = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(10.dp)).background(t.fill).padding(2.dp),
    ) {
        // weight(1f) gives each option an equal width. A selected index outside 0 until
        // options.size, such as -1, highlights nothing. A tap calls onChange even on the segment
        // that is already selected.
        options.forEachIndexed { i, option ->
            val on = i == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (on) t.surfaceElev else Color.Transparent)
                    .clickable { onChange(i) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(option, t.label, 14.sp, if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/** Pastille radio d'une option. */
@Composable
fun RadioDot(selected: Boolean) {
    val t = LocalTokens.current
    Box(
        Modifier.size(22.dp).clip(RoundedCornerShape(50)).background(if (selected) t.accent else t.fill),
        contentAlignment = Alignment.Center,
    ) {
        // Selected shows an 8dp onAccent center on a 22dp accent disc. Unselected shows an 18dp
        // surface disc on a 22dp fill disc, which leaves a 2dp ring: (22 - 18) / 2 = 2.
        Box(Modifier.size(if (selected) 8.dp else 18.dp).clip(RoundedCornerShape(50)).background(if (selected) t.onAccent else t.surface))
    }
}
