/*
 * Draws one selectable plan card as a row: a paper-note price panel on the left, the plan's name,
 * badge, summary and description in the middle, and a radio dot on the right. The whole row is
 * clickable with the radio-button role and only calls onSelect, so the caller owns the selection
 * and passes it back as selected. Colours come from LocalTokens; a light theme adds a shadow, and
 * a selected card gets a 2dp accent border.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.kit.RadioDot
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.kit.noteBrush
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens

@Composable
internal fun Bill(plan: ApiClient.PlanDto, selected: Boolean, onSelect: () -> Unit) {
    val t = LocalTokens.current
    // One shape is shared by the shadow, clip and border, so the outline, the clipped background
    // and the shadow all follow the same 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 74.dp)
            // The row takes its content's height, so the note's fillMaxHeight matches the details.
            .height(IntrinsicSize.Min)
            .then(if (t.dark) Modifier else Modifier.shadow(2.dp, shape))
            .clip(shape)
            .background(t.surface)
            .border(
                if (selected) 2.dp else 0.dp,
                if (selected) t.accent else Color.Transparent,
                shape,
            )
            .clickable(role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left: paper note with diagonal lines + dashed tear edge
        val draw: DrawScope.() -> Unit = remember(t) {
            {
                // diagonal ruling
                val step = 7.dp.toPx()
                // Each line runs from (i, height) up to (i + height, 0), a 45° diagonal; starting
                // i at -height lets the first lines begin left of the box and still cover its
                // lower-left corner. The drawing lambda is remembered with t as its key, so it is
                // rebuilt only when the tokens change.
                var i = -size.height
                while (i < size.width) {
                    drawLine(t.noteLine, Offset(i, size.height), Offset(i + size.height, 0f), 1f)
                    i += step
                }
                // dashed tear edge
                drawLine(
                    t.noteEdge,
                    Offset(size.width, 0f),
                    Offset(size.width, size.height),
                    1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(6f, 6f),
                    ),
                )
            }
        }
        // The fixed 108dp width keeps prices aligned across cards, and fillMaxHeight stretches the
        // note to the row's height, which the row's IntrinsicSize.Min height takes from its
        // tallest child.
        Column(
            Modifier
                .width(108.dp)
                .heightIn(min = 74.dp)
                .fillMaxHeight()
                .background(noteBrush(t.noteStart, t.noteEnd))
                .drawBehind(draw)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The price stays on one line, so a long formatted amount is cut off rather than
            // making the note taller.
            T(
                fcfa(plan.priceXaf),
                t.noteInk,
                23.sp,
                FontWeight.SemiBold,
                Fonts.display,
                maxLines = 1,
            )
            T(
                "FCFA",
                t.noteInk.copy(alpha = 0.8f),
                10.5.sp,
                fontFamily = Fonts.mono,
                letterSpacing = 1.4.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Middle: details
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                T(plan.name, size = 16.sp, weight = FontWeight.SemiBold, maxLines = 1)
                // Badge order: an explicit plan.badge always wins, then "Populaire" for featured
                // plans, then the tier label. For example, with badge null and featured false, the
                // text comes from tierLabel(plan.endpointTier).
                val badgeText = plan.badge ?: if (plan.featured) "Populaire" else tierLabel(plan.endpointTier)
                // A null result from that chain shows no pill, and the name sits alone in the row.
                if (badgeText != null) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(t.goldSoft)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) { T(badgeText, t.goldText, 10.5.sp, FontWeight.Bold) }
                }
            }
            T(planSummary(plan), t.label2, 13.sp)
            // A blank description, such as only spaces, draws nothing, so the details column adds
            // no empty 3dp-spaced line; otherwise it is capped at two lines.
            if (!plan.description.isBlank()) {
                T(plan.description, t.label3, 12.sp, maxLines = 2)
            }
        }
        // Right: radio
        Box(Modifier.padding(end = 16.dp)) {
            // The dot only shows the state it is given; taps are handled by the row's clickable.
            RadioDot(selected)
        }
    }
}
