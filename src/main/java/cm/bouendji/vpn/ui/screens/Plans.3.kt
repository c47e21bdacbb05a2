package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.kit.Banknote
import cm.bouendji.vpn.ui.kit.Guil
import cm.bouendji.vpn.ui.kit.Guilloche
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.kit.noteBrush
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens

/**
 * Children are placed with align inside Banknote; the unaligned top Row stays at the top start.
 */
@Composable private fun MemberCard(serial: String) {
    val t = LocalTokens.current
    Banknote {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            T("CARTE DE MEMBRE", color = t.noteInk, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.7.sp)
            T("SÉRIE $series", color = t.noteInk, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.mono, letterSpacing = 1.7.sp)
        }
        // Words over six characters drop from 68sp to 44sp, so a seven-letter word gets 44sp; with
        // maxLines = 1 it stays on one line and clears the seal.
        T(cardWord, color = t.noteInk, fontSize = if (cardWord.length > 6) 44.sp else 68.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.display, maxLines = 1, modifier = Modifier.align(Alignment.BottomStart).padding(start = 20.dp, bottom = 38.dp))
        // The clip keeps the guilloche inside the 100dp circle.
        Box(Modifier.align(Alignment.CenterEnd).padding(end = 18.dp).size(100.dp).clip(CircleShape).background(noteBrush(t.noteStart, t.noteEnd)), contentAlignment = Alignment.Center) {
            Guilloche(Guil.SEAL, t.noteInk.copy(0.7f), Modifier.fillMaxSize())
            // This inner disc reuses the seal's brush to hide the pattern's centre behind the
            // first character of series. take(1) on an empty series draws no letter.
            Box(Modifier.size(36.dp).clip(CircleShape).background(noteBrush(t.noteStart, t.noteEnd)).border(1.dp, t.noteEdge, CircleShape), contentAlignment = Alignment.Center) { T(series.take(1), color = t.noteInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.display) }
        }
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            T(serial, color = t.noteInk, fontSize = 11.5.sp, fontFamily = Fonts.mono, fontWeight = FontWeight.Medium, letterSpacing = 1.4.sp)
            T("Sample VPN", color = t.noteInk, fontSize = 13.sp, fontFamily = Fonts.display)
        }
    }
}
