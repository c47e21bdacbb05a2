/*
 * Draws an accordion of question-and-answer pairs from FAQ, where the caller-owned openIndex holds
 * the position of the one expanded entry, or -1 when none is. Tapping an entry writes that state,
 * and the recomposition that follows shows its answer and turns its chevron.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Icon
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.theme.Tokens

class HelpFaqItems(private val openIndex : MutableIntState,private val t : Tokens) {
    @Composable
    operator fun invoke()
     {
        FAQ.forEachIndexed { i, (q, a) ->
            if (i > 0) Divider()
            // Only the entry whose index equals openIndex is expanded, so opening one collapses
            // whichever was open before.
            val open = openIndex.intValue == i
            // Animates between 0 and 180 degrees, so the chevron flips while the entry is open.
            val chev by animateFloatAsState(if (open) 180f else 0f, label = "chevron")
            Column(
                Modifier
                    .fillMaxWidth()
                    .animateContentSize()
                    .clickable { openIndex.intValue = if (open) -1 else i },
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the question all the width the icon leaves, which keeps the
                    // chevron at the right edge.
                    T(q, weight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    Icon(Ic.ChevronDown, t.label3, size = 16.dp, strokeWidth = 2.4f, modifier = Modifier.rotate(chev))
                }
                if (open) T(
                    a,
                    color = t.label2,
                    size = 15.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                )
            }
        }
    }
}
