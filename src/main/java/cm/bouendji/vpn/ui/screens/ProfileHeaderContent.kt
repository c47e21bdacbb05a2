/*
 * Draws the profile header row from an optional account response: a 60 dp initials avatar, then a
 * weighted column holding the name, an optional member tag and a subtitle line. Every field is
 * read through safe calls, so a null response still renders placeholders.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.net.ApiClient
import cm.bouendji.vpn.ui.kit.Avatar
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.kit.Tag
import cm.bouendji.vpn.ui.kit.initialsOf
import cm.bouendji.vpn.ui.theme.Tokens

/** En-tête du profil : avatar aux initiales + nom + badge d'abonnement + "membre depuis" (ou e-mail). */
class ProfileHeaderContent(
    private val me: ApiClient.MeResponse?,
    private val tokens: Tokens,
) {
    @Composable
    fun ColumnScope.Content() {
        // Falls back to an em dash when the response or the name is missing.
        val displayName = me?.user?.name ?: "—"
        // Prefers "Membre depuis" plus the creation date that fmt formats with MONTH. When fmt
        // returns null, it uses the e-mail, and failing that an empty string.
        val memberSince = fmt(me?.user?.createdAt, MONTH)?.let { "Membre depuis $it" } ?: (me?.user?.email ?: "")
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Avatar(text = initialsOf(me?.user?.name), size = 60.dp)
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Weight 1f with a single line makes a long name fill only the width the tag
                    // leaves over.
                    T(displayName, size = 20.sp, weight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
                    // "== true" treats a null response or entitlement as inactive. A blank brand
                    // word also hides the tag.
                    if (me?.entitlement?.active == true && BrandTokens.memberWord.isNotBlank()) {
                        Tag(BrandTokens.memberWord, Color.White, tokens.gold)
                    }
                }
                T(memberSince, color = tokens.label2, size = 14.sp, modifier = Modifier.padding(top = 3.dp))
            }
        }
    }
}
