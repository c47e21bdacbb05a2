/*
 * Converts the path strings of each Ic into Compose Path objects and draws them scaled from a
 * 24-unit grid to the requested size. A process-wide HashMap holds the parsed paths, and Icon also
 * remembers them per composition. The circle and rrect helpers produce path strings in the syntax
 * PathParser reads.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Rendu des icônes : chaque Ic est parsé une seule fois en objets [Path] puis tracé via
// Canvas (stroke 1.8, linecap/linejoin round, viewBox 24) ; les icônes
// `filled` se remplissent au lieu de se tracer.

private val pathCache = HashMap<Ic, List<Path>>()

/**
 * Parses all of an icon's path strings on the first request and stores the list; later calls for
 * the same Ic return the stored list.
 */
private fun pathsOf(icon: Ic): List<Path> =
    pathCache.getOrPut(icon) { icon.paths.map { PathParser().parsePathString(it).toPath() } }

@Composable
fun Icon(
    icon: Ic,
    color: Color,
    size: Dp = 20.dp,
    strokeWidth: Float = 1.8f,
    filled: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Keyed on icon, so switching to another Ic looks its paths up again.
    val paths = remember(icon) { pathsOf(icon) }
    Canvas(modifier.size(size)) {
        // A 40 px canvas gives a scale of 40/24 ≈ 1.67. With minDimension, a non-square canvas
        // draws the glyph inside its shorter side.
        val scale = this.size.minDimension / 24f
        scale(scale, Offset.Zero) {
            paths.forEach { p ->
                if (icon.filled || filled) {
                    drawPath(p, color, style = Fill)
                }
                if (!icon.filled) {
                    // The stroke is drawn inside the scale block, so strokeWidth is in 24-grid
                    // units and grows with the icon's size.
                    drawPath(
                        p, color,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
    }
}

/** Cercle en sous-chemin. */
fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} $cy a$r $r 0 1 0 ${2 * r} 0 a$r $r 0 1 0 ${-2 * r} 0"

/** Rectangle arrondi en sous-chemin. */
fun rrect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}h${w - 2 * r}a$r $r 0 0 1 $r ${r}v${h - 2 * r}a$r $r 0 0 1 ${-r} " +
        "${r}h${-(w - 2 * r)}a$r $r 0 0 1 ${-r} ${-r}v${-(h - 2 * r)}a$r $r 0 0 1 ${r} ${-r}z"
