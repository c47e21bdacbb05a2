package cm.bouendji.vpn.ui.kit

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

// Relance la recomposition de kitButton avec les arguments capturés
internal class KitLambda31(
  val `$text`: String,
  val `$onClick`: () -> Unit,
  val `$kind`: BtnKind?,
  val `$icon`: Ic?,
  val `$enabled`: Boolean,
  val `$loading`: Boolean,
  val `$$changed`: Int,
  val `$$default`: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Arguments and both masks go back in kitButton's own parameter order; reordering them would
    // mismatch values.
    kitButton(this.`$text`, this.`$onClick`, this.`$kind`, this.`$icon`, this.`$enabled`, this.`$loading`, this.`$$changed`, this.`$$default`, p1, p2)
  }
}
