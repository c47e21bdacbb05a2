package cm.bouendji.vpn

import android.content.Context
import android.net.Uri
import cm.bouendji.vpn.brand.BrandTokens

/** Coordonnées du support, tirées des constantes de marque. */
object Support {
    /** Adresse e-mail du support (lien mailto de la marque). */
    val email: String = BrandTokens.supportUrl.removePrefix("mailto:")

    /** Pseudo Telegram (« @nom ») tiré du lien Telegram de la marque ; vide sans lien. */
    val TELEGRAM_HANDLE: String =
        BrandTokens.communityTelegramUrl.trimEnd('/').substringAfterLast('/').let { if (it.isBlank()) "" else "@$it" }

    /** Lien Telegram à ouvrir. */
    fun telegram(): String = BrandTokens.communityTelegramUrl

    /** Numéro WhatsApp (« +chiffres ») tiré du lien WhatsApp de la marque ; vide sans numéro. */
    fun whatsappTelephone(context: Context): String =
        BrandTokens.communityWhatsappUrl.trimEnd('/').substringAfterLast('/').filter(Char::isDigit)
            .let { if (it.isEmpty()) "" else "+$it" }

    /** Lien WhatsApp à ouvrir. */
    fun whatsappDeepLink(context: Context): Uri = Uri.parse(BrandTokens.communityWhatsappUrl)
}
