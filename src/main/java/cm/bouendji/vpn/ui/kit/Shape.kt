/*
 * Bundles a list of Compose paths with a stroke value and width and height.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.ui.graphics.Path

internal class Shape(
  val paths: List<Path>,
  val stroke: Float,
  val width: Float,
  val height: Float
)
