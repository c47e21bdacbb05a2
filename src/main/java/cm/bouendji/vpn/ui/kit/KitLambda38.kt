package cm.bouendji.vpn.ui.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

// Relance la recomposition de kitItem avec les arguments capturés
internal class KitLambda38(
  val `$text`: String,
  val `$modifier`: Modifier,
  val `$icon`: Ic?,
  val `$tint`: Long,
  val `$leading`: (@Composable () -> Unit)?,
  val `$subtitle`: String?,
  val `$caption`: String?,
  val `$enabled`: Boolean,
  val `$selected`: Boolean,
  val `$onClick`: () -> Unit,
  val `$trailing`: (@Composable RowScope.() -> Unit)?,
  val `$$changed`: Int,
  val `$$changed1`: Int,
  val `$$default`: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // $$changed and $$changed1 must stay in this order, matching kitItem's parameters; nullable
    // leading, subtitle, caption and trailing are forwarded as captured, null included.
    kitItem(this.`$text`, this.`$modifier`, this.`$icon`, this.`$tint`, this.`$leading`, this.`$subtitle`, this.`$caption`, this.`$enabled`, this.`$selected`, this.`$onClick`, this.`$trailing`, this.`$$changed`, this.`$$changed1`, this.`$$default`, p1, p2)
  }
}
