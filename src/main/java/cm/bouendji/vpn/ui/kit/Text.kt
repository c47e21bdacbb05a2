/*
 * Provides the typography helpers. T wraps Material3 Text with token-based color and ellipsis
 * overflow. Every other function here is T with a fixed size, weight, color and spacing for one
 * role: display title, screen title, lead, fine print, group header and footer. Any change to T's
 * defaults reaches every caller that relies on them.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens

// Textes de la charte : couleurs tirées des tokens du thème courant.

/** Texte simple ; couleur `label` par défaut. */
@Composable
fun T(
    text: String,
    color: Color = LocalTokens.current.label,
    size: TextUnit = 15.sp,
    weight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    align: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    modifier: Modifier = Modifier,
) {
    // Ellipsis only shows when maxLines limits the text; with the default Int.MAX_VALUE the text
    // wraps freely. A null weight, family or alignment leaves Text's defaults in place.
    Text(
        text, modifier, color = color, fontSize = size, fontWeight = weight, fontFamily = fontFamily,
        letterSpacing = letterSpacing, textAlign = align, lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
}

/** Grand titre éditorial (police d'affichage). */
@Composable
fun DisplayTitle(text: String, size: TextUnit = 30.sp, align: TextAlign = TextAlign.Start) {
    // The line height scales with size: the default 30sp gives 30 × 1.12 = 33.6sp. fillMaxWidth
    // gives align room to act, since centering needs the full width.
    T(
        text, size = size, weight = FontWeight.SemiBold, fontFamily = Fonts.display, align = align,
        lineHeight = size * 1.12f, modifier = Modifier.fillMaxWidth(),
    )
}

/** Titre d'écran sous la barre de navigation. */
@Composable
fun LargeTitle(text: String) {
    // The color is T's default label color.
    T(text, size = 32.sp, weight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 10.dp))
}

/** Paragraphe d'introduction. */
@Composable
fun Lead(text: String, align: TextAlign = TextAlign.Start) {
    // fillMaxWidth lets a centered or end alignment work across the row's full width.
    T(text, LocalTokens.current.label2, 16.sp, align = align, lineHeight = 23.sp, modifier = Modifier.fillMaxWidth())
}

/** Mention en petits caractères, centrée. */
@Composable
fun FinePrint(text: String) {
    T(
        text, LocalTokens.current.label3, 12.sp, align = TextAlign.Center, lineHeight = 17.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
    )
}

/** Intitulé au-dessus d'un [Group]. */
@Composable
fun GroupHeader(text: String) {
    // Kotlin's uppercase() does not depend on the device locale, so a header renders the same in
    // every locale.
    T(
        text.uppercase(), LocalTokens.current.label2, 12.sp, weight = FontWeight.Medium, letterSpacing = 0.6.sp,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 22.dp, bottom = 7.dp),
    )
}

/** Note sous un [Group] ; rien si [text] est vide. [danger] : message d'erreur. */
@Composable
fun GroupFooter(text: String?, danger: Boolean = false) {
    // isNullOrBlank also skips whitespace-only text and smart-casts text to non-null for T.
    if (text.isNullOrBlank()) return
    val t = LocalTokens.current
    T(
        text, if (danger) t.danger else t.label2, 13.sp, lineHeight = 18.sp,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 7.dp),
    )
}
