package cm.bouendji.vpn.ui.kit

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlin.jvm.functions.Function2

// Relance la recomposition de kitText avec les arguments capturés
internal class KitLambda16(
  val `$text`: String,
  val `$color`: Long,
  val `$fontSize`: Long,
  val `$fontWeight`: FontWeight?,
  val `$fontFamily`: FontFamily?,
  val `$textAlign`: TextAlign?,
  val `$lineHeight`: Long,
  val `$maxLines`: Int,
  val `$letterSpacing`: Long,
  val `$modifier`: Modifier,
  val `$$changed`: Int,
  val `$$default`: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Passes every captured argument back unchanged, including the $$changed and $$default masks,
    // so the rerun uses the same defaults; only the Composer and p2 come fresh.
    kitText(this.`$text`, this.`$color`, this.`$fontSize`, this.`$fontWeight`, this.`$fontFamily`, this.`$textAlign`, this.`$lineHeight`, this.`$maxLines`, this.`$letterSpacing`, this.`$modifier`, this.`$$changed`, this.`$$default`, p1, p2)
  }
}
