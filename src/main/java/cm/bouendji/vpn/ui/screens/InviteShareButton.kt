/*
 * Renders a share button whose click passes a referral message containing the invitation code to
 * the controller's platform share action. With a null code the tap does nothing.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.Ic

/** Partage du code d'invitation via le partage système. */
class InviteShareButton(
    private val code: String?,
    private val controller: AppController,
) {
    @Composable
    fun ColumnScope.Content() {
        BlockBtn(
            label = "Partager",
            onClick = {
                if (code != null) {
                    controller.platform.share(
                        "Rejoins-moi sur Azurlink ! À l'inscription, entre mon code parrain : $code",
                    )
                }
            },
            icon = Ic.Share,
            kind = if (code != null) BtnKind.FILLED else BtnKind.GRAY,
        )
    }
}
