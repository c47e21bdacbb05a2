/*
 * Draws an animated or static guilloche pattern for Compose. It builds polar rosette curves,
 * circles or wave lines in a fixed design space (200×200, or 400×220 for WAVES) and caches them
 * per kind. The Guilloche composable then scales these paths into its canvas and strokes them with
 * one color. WAVES covers the whole canvas and is clipped at its edges. The other kinds fit the
 * smaller side and can spin about the centre.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

private fun polar(base: Float, amp: Float, k: Float, phase: Float, steps: Int = 720): Path {
    // Courbe polaire fermée r = base + amp·sin(k·t + phase), centrée en (100, 100).
    val path = Path()
    val cx = 100f
    // The inclusive range gives steps + 1 points, and the last one falls at t = 2π, on top of the
    // first. Every k used here is whole, so closing the path adds no visible seam.
    for (i in 0..steps) {
        val t = i.toFloat() / steps * 2f * PI.toFloat()
        val r = base + amp * sin(k * t + phase)
        val x = cx + r * cos(t)
        val y = cx + r * sin(t)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    return path.also { it.close() }
}

/**
 * Spreading the phases evenly gives rotated copies of one curve. With n = 4 they are 0, π/2, π and
 * 3π/2.
 */
private fun band(base: Float, amp: Float, k: Float, n: Int): List<Path> =
    // n courbes polaires aux phases régulièrement réparties.
    (0 until n).map { j -> polar(base, amp, k, j * 2f * PI.toFloat() / n) }

private fun ringPath(r: Float): Path {
    // Cercle de rayon r centré en (100, 100).
    val rect = Rect(100f - r, 100f - r, 100f + r, 100f + r)
    return Path().apply { addOval(rect) }
}

/** Géométries de chaque type, construites une fois puis mises en cache. */
private fun shapeOf(kind: Guil): Shape = shapes.getOrPut(kind) {
    // Each kind is built only on its first request and then kept in shapes, so every later call
    // for that kind reuses the same Path objects.
    when (kind) {
        Guil.RING -> {
            // The outer band reaches at most 90 + 6 = 96. That keeps it inside the edge circle at
            // 98.5, whose half stroke still ends within the 200 box.
            val paths = band(90f, 6f, 30f, 6) + band(75f, 6f, 40f, 5) + band(62f, 4f, 60f, 4) + ringPath(100f - 1.5f) + ringPath(56f)
            Shape(paths, stroke = 0.4f, width = 200f, height = 200f)
        }
        Guil.ROSETTE -> Shape(band(74f, 22f, 14f, 12) + band(42f, 12f, 10f, 8) + ringPath(100f - 2f), stroke = 0.3f, width = 200f, height = 200f)
        Guil.SEAL -> Shape(band(82f, 12f, 24f, 8) + band(60f, 6f, 16f, 6) + ringPath(100f - 2f) + ringPath(46f), stroke = 0.45f, width = 200f, height = 200f)
        // Lignes ondulées horizontales : deux par rangée, en opposition de phase.
        Guil.WAVES -> {
            val paths = mutableListOf<Path>()
            val lines = 20
            for (i in 0 until lines) for (off in floatArrayOf(0f, PI.toFloat())) {
                // Rows start at y = 4 and step by 11, so row 19 sits at 213. Its swing of at most
                // 4.5 + 1.6 stays below the 220 height.
                val y0 = i * 11f + 4f
                val path = Path()
                // Each line gets 101 points across the 400-unit width.
                for (x in 0..400 step 4) {
                    val y = sin(x * 0.045f + i * 0.55f + off) * 4.5f + y0 + sin(x * 0.12f + i) * 1.6f
                    if (x == 0) path.moveTo(0f, y) else path.lineTo(x.toFloat(), y)
                }
                paths += path
            }
            Shape(paths, stroke = 0.55f, width = 400f, height = 220f)
        }
    }
}

private val shapes = HashMap<Guil, Shape>()

/**
 * Guilloché tracé de la couleur [color].
 * @param spinSeconds > 0 : durée d'un tour complet de rotation.
 *        0 : statique.
 */
@Composable
fun Guilloche(kind: Guil, color: Color, modifier: Modifier = Modifier, spinSeconds: Int = 0) {
    val shape = shapeOf(kind)
    // The infinite transition exists only when spinning. It jumps from 360 back to 0, which looks
    // seamless. Reading t makes the canvas redraw each frame. WAVES never uses the angle.
    val angle = if (spinSeconds > 0) {
        val t by rememberInfiniteTransition(label = "guilloche").animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(spinSeconds * 1000, easing = LinearEasing), RepeatMode.Restart),
            label = "spin",
        )
        t
    } else 0f
    Canvas(modifier) {
        if (kind == Guil.WAVES) {
            // Remplit toute la zone en restant centré, découpé aux bords.
            val s = max(size.width / shape.width, size.height / shape.height)
            val tx = (size.width - shape.width * s) / 2f
            val ty = (size.height - shape.height * s) / 2f
            clipRect(0f, 0f, size.width, size.height) {
                withTransform({
                    translate(tx, ty); scale(s, s, Offset.Zero)
                }) {
                    // Stroke widths are in design units, so the scale thickens them too.
                    shape.paths.forEach { drawPath(it, color, style = Stroke(width = shape.stroke)) }
                }
            }
        } else {
            // Contenu dans le plus petit côté, tourné autour du centre.
            val s = size.minDimension / 200f
            val tx = (size.width - s * 200f) / 2f
            val ty = (size.height - 200f * s) / 2f
            withTransform({
                rotate(angle, size.center)
                translate(tx, ty); scale(s, s, Offset.Zero)
            }) {
                shape.paths.forEach { drawPath(it, color, style = Stroke(width = shape.stroke)) }
            }
        }
    }
}
