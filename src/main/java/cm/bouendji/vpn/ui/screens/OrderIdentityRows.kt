package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.ListRow

/** The signed-in account's name and e-mail rows, read from the controller's profile. */
private class OrderIdentityRows(
    private val c: AppController,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(scope: ColumnScope) = run {
        // A null me or user shows "—" rather than a blank value.
        ListRow(title = "Nom", value = c.me?.user?.name ?: "—")
        Divider()
        ListRow(title = "E-mail", value = c.me?.user?.email ?: "—")
    }
}

/** Bloc « Ton compte » de l'écran de commande. */
@Composable
internal fun ColumnScope.AccountBlock(c: AppController) = OrderIdentityRows(c)(this)
