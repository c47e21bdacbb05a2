package cm.bouendji.vpn.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Familles de polices, via les polices génériques du système :
 * serif = `display`, monospace = `mono`.
 */
object Fonts {
    /**
     * These are generic system families, so no font files are bundled.
     */
    val display: FontFamily = FontFamily.Serif
    val mono: FontFamily = FontFamily.Monospace
}
