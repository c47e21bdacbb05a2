/*
 * Draws a country's flag inside a circle, or shows a text badge when no drawing exists for it.
 * Flag takes the code from Regions.code and checks it against DRAWN. If the code is missing or not
 * listed, it shows an uppercase label on the theme's accent-soft color. Otherwise a Canvas scales
 * a fixed 30x30 unit space to the composable's size, so drawFlag and its stripe and star helpers
 * work only in those units. Shared shapes are parsed once from SVG path strings into top-level
 * Paths and reused on every draw.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.LocalTokens
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Drapeaux vectoriels en cercle — viewBox 30x30, centre (15,15).

@Composable
fun Flag(region: String, size: Dp = 30.dp) {
    val t = LocalTokens.current
    val cc = Regions.code(region)
    val shape = CircleShape
    // Both a null code and an undrawn code fall back to text. With a null code, the label is the
    // first two characters of region, so "xyz" shows "XY".
    if (cc == null || cc !in DRAWN) {
        // Fallback lisible : code region sur accent-soft.
        Box(
            Modifier.size(size).clip(shape).background(t.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            Text((cc ?: region.take(2)).uppercase(), color = t.accentText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        return
    }
    Canvas(
        Modifier
            .size(size)
            .clip(shape)
            .border(0.5.dp, Color.Black.copy(alpha = 0.15f), shape),
    ) {
        // For a 30.dp flag at density 2 the canvas is 60 px, so s = 2. Using minDimension keeps
        // the 30-unit square inside non-square bounds.
        val s = this.size.minDimension / 30f
        // Scaling around Offset.Zero keeps unit (0,0) at the top-left corner. Around the default
        // center pivot, the drawing would shift.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            drawFlag(cc)
        }
    }
}

/**
 * Must match the branches of drawFlag. Here it holds 20 codes and drawFlag has 20 branches. A code
 * listed here without a branch would show only the bordered empty circle, because the when has no
 * else.
 */
private val DRAWN = setOf("fr", "cm", "ci", "sn", "ng", "de", "nl", "jp", "us", "gb", "za", "ca", "be", "it", "ga", "td", "ml", "gn", "bj", "tg")

// --- Géométries (espace 30x30) ---

private fun DrawScope.drawFlag(cc: String) {
    val w = Color.White
    // Within each branch, later calls paint over earlier ones, so the order of calls sets which
    // shapes end up on top.
    when (cc) {
        // Tricolores verticaux
        "fr" -> drawVerticalStripes(Color(0xFF0055A4), w, Color(0xFFEF4135))
        "cm" -> { drawVerticalStripes(Color(0xFF007A5E), Color(0xFFCE1126), Color(0xFFFCD116)); drawStar(15f, 15f, 4.2f, Color(0xFFFCD116)) }
        "ci" -> drawVerticalStripes(Color(0xFFF77F00), w, Color(0xFF009E60))
        "sn" -> { drawVerticalStripes(Color(0xFF00853F), Color(0xFFFDEF42), Color(0xFFE31B23)); drawStar(15f, 15f, 4f, Color(0xFF00853F)) }
        "ml" -> drawVerticalStripes(Color(0xFF14B53A), Color(0xFFFCD116), Color(0xFFCE1126))
        "ng" -> drawVerticalStripes(Color(0xFF008751), w, Color(0xFF008751))
        "be" -> drawVerticalStripes(Color(0xFF111111), Color(0xFFFDDA24), Color(0xFFEF3340))
        "it" -> drawVerticalStripes(Color(0xFF009246), w, Color(0xFFCE2B37))
        "gn" -> drawVerticalStripes(Color(0xFFCE1126), Color(0xFFFCD116), Color(0xFF009460))
        "bj" -> { // vertical + horizontal sur la moitié droite
            // The 12-wide band on the left spans the full height. The right 18 units are split
            // into two 15-high halves.
            drawRect(Color(0xFF008751), Offset.Zero, Size(12f, 30f))
            drawRect(Color(0xFFFCD116), Offset(12f, 0f), Size(18f, 15f))
            drawRect(Color(0xFFE8112D), Offset(12f, 15f), Size(18f, 15f))
        }
        // Tricolores horizontaux
        "de" -> drawHorizontalStripes(Color(0xFF111111), Color(0xFFDD0000), Color(0xFFFFCE00))
        "nl" -> drawHorizontalStripes(Color(0xFFAE1C28), w, Color(0xFF21468B))
        "ga" -> drawHorizontalStripes(Color(0xFF009E60), Color(0xFFFCD116), Color(0xFF3A75C4))
        "tg" -> { // drapeau togolais : 5 bandes + canton + étoile
            // Five 6-unit bands fill the 30 height exactly. Even indices 0, 2 and 4 are green at y
            // = 0, 12 and 24. The red canton is drawn next, so it covers the top-left of the
            // bands.
            for (i in 0 until 5) drawRect(if (i % 2 == 0) Color(0xFF006A4E) else Color(0xFFFFCE00), Offset(0f, i * 6f), Size(30f, 6f))
            drawRect(Color(0xFFD21034), Offset.Zero, Size(14f, 12f))
            drawStar(7f, 6f, 3.4f, w)
        }
        // Tchad : tricolore vertical bleu/or/rouge
        "td" -> drawVerticalStripes(Color(0xFF002664), Color(0xFFFECB00), Color(0xFFC60C30))
        // Japon
        "jp" -> { drawRect(w, Offset.Zero, Size(30f, 30f)); drawCircle(Color(0xFFBC002D), 7f, Offset(15f, 15f)) }
        // USA — bandes, canton, étoiles en points
        "us" -> {
            drawRect(w, Offset.Zero, Size(30f, 30f))
            // Seven red stripes at even indices over white give 13 bands of 2.31, reaching 30.03.
            // Index 12 starts at y = 27.72, so the top and bottom bands are red.
            for (i in intArrayOf(0, 2, 4, 6, 8, 10, 12)) drawRect(Color(0xFFB22234), Offset(0f, i * 2.31f), Size(30f, 2.31f))
            // The canton height of 16.2 covers about seven stripes (7 × 2.31 = 16.17). The eight
            // dots stand in for the stars.
            drawRect(Color(0xFF3C3B6E), Offset.Zero, Size(15f, 16.2f))
            for ((x, y) in listOf(4 to 4, 8 to 4, 12 to 4, 6 to 8, 10 to 8, 4 to 12, 8 to 12, 12 to 12)) {
                drawCircle(w, 0.9f, Offset(x.toFloat(), y.toFloat()))
            }
        }
        // Royaume-Uni — Union jack simplifié
        "gb" -> {
            drawRect(Color(0xFF012169), Offset.Zero, Size(30f, 30f))
            // The red line is 2 wide over a 6-wide white line, which leaves a 2-unit white edge on
            // each side. The same layering is used for the plus below.
            drawPath(GB_X, w, style = Stroke(width = 6f))
            drawPath(GB_X, Color(0xFFC8102E), style = Stroke(width = 2f))
            // The plus is drawn after the X, so it covers the diagonals at the center.
            drawPath(GB_PLUS, w, style = Stroke(width = 10f))
            drawPath(GB_PLUS, Color(0xFFC8102E), style = Stroke(width = 6f))
        }
        // Afrique du Sud — Y vert liseré blanc, triangles or/noir
        "za" -> {
            drawRect(Color(0xFFE03C31), Offset.Zero, Size(30f, 15f))
            drawRect(Color(0xFF001489), Offset(0f, 15f), Size(30f, 15f))
            // Butt caps end the white stroke flat at the path ends. The 6-wide green drawn on top
            // leaves a 2-unit white border.
            drawPath(ZA_Y, w, style = Stroke(width = 10f, cap = StrokeCap.Butt))
            drawPath(ZA_Y, Color(0xFF007749), style = Stroke(width = 6f))
            // The gold triangle is drawn after the Y, over its left side. The smaller black
            // triangle inside it leaves a gold rim.
            drawPath(ZA_GOLD, Color(0xFFFFB81C))
            drawPath(ZA_BLACK, Color.Black)
        }
        // Canada — bandes rouges, feuille d'érable
        "ca" -> {
            drawRect(w, Offset.Zero, Size(30f, 30f))
            drawRect(Color(0xFFD80621), Offset.Zero, Size(8f, 30f))
            drawRect(Color(0xFFD80621), Offset(22f, 0f), Size(8f, 30f))
            // The leaf path is centered on x = 15, between the two 8-wide red bands.
            drawPath(CA_LEAF, Color(0xFFD80621))
        }
    }
}

private fun DrawScope.drawVerticalStripes(c1: Color, c2: Color, c3: Color) {
    drawRect(c1, Offset(0f, 0f), Size(10f, 30f))
    drawRect(c2, Offset(10f, 0f), Size(10f, 30f))
    drawRect(c3, Offset(20f, 0f), Size(10f, 30f))
}

private fun DrawScope.drawHorizontalStripes(c1: Color, c2: Color, c3: Color) {
    drawRect(c1, Offset(0f, 0f), Size(30f, 10f))
    drawRect(c2, Offset(0f, 10f), Size(30f, 10f))
    drawRect(c3, Offset(0f, 20f), Size(30f, 10f))
}

/** Étoile à 5 branches centrée (cx, cy), rayon externe [r]. */
private fun DrawScope.drawStar(cx: Float, cy: Float, r: Float, color: Color) {
    val path = Path()
    // The inner vertices sit at 0.42 of the outer radius.
    val inner = r * 0.42f
    for (i in 0 until 10) {
        // Ten vertices, 36 degrees apart, starting at -90 degrees, which is straight up because y
        // grows downward. Even indices are tips. For example, i = 0 gives (cx, cy - r).
        val angle = -PI.toFloat() / 2f + i * PI.toFloat() / 5f
        val rad = if (i % 2 == 0) r else inner
        val x = cx + cos(angle) * rad
        val y = cy + sin(angle) * rad
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

/**
 * Turns SVG path data into a Compose Path in the same 30x30 units.
 */
private fun parsePath(d: String): Path = PathParser().parsePathString(d).toPath()

/**
 * Top-level values are parsed once and shared by every draw.
 */
private val GB_X = parsePath("M0 0 30 30M30 0 0 30")
private val GB_PLUS = parsePath("M15 0v30M0 15h30")
private val ZA_Y = parsePath("M0 0 15 15 0 30M15 15h15")
private val ZA_GOLD = parsePath("M0 5 10 15 0 25z")
private val ZA_BLACK = parsePath("M0 7.5 7.5 15 0 22.5z")
private val CA_LEAF = parsePath(
    "M15 8.5l1.4 2.7 1.6-.8-.6 4.1 2.1-2 .5 1.3 2-.4-.8 2.5.9.4-3.5 2.8" +
        ".4 1.3-3.3-.4V23h-1.4v-2.9l-3.3.4.4-1.3-3.5-2.8.9-.4-.8-2.5 2 .4.5-1.3 2.1 2-.6-4.1 1.6.8z",
)
