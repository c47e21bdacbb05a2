package cm.bouendji.vpn.brand

import java.net.URI

/**
 * Constantes de marque du client Android.
 */
object BrandTokens {
    // ---- Plateforme ------------------------------------------------------
    const val apiBaseUrl: String = "https://api.vpn-brand.example"
    const val appId: String = "00000000-0000-0000-0000-000000000000"
    const val supportUrl: String = "mailto:support@vpn-brand.example"

    // ---- Expérience ------------------------------------------------------
    val accent: String? = null

    /** Liens de communauté. */
    const val communityWhatsappUrl: String = ""
    const val communityTelegramUrl: String = ""

    // ---- Métadonnées de marque -------------------------------------------
    const val appName: String = "Bouendji VPN"
    const val packageName: String = "com.bouendji.vpn"
    /** Locale par défaut de la marque. */
    const val defaultLocale: String = "fr"
    /** Mot désignant un membre de la communauté. */
    const val memberWord: String = "NJI"

    /** Clé publique (base64) de vérification des bundles hors-ligne. */
    const val offlineBundleSigningKeyB64: String =
        "MCowBQYDK2VwAyEADpJiokJbnFPbgtdSPuweH+T6TpmP9TnY0i2lruG7KtQ="

    /** Thème de marque. */
    enum class Theme(val id: String) {
        /**
         * Ids are compared after trim and lowercase, so " Billet " selects BILLET; an id with
         * uppercase letters could never match.
         */
        BILLET("billet"), HALO("halo"), MONO("mono"), VECTOR("vector"), OTAKU("otaku");

        companion object {
            /** Repli "halo" si l'id est inconnu. */
            fun fromId(id: String): Theme =
                entries.firstOrNull { it.id == id.trim().lowercase() } ?: HALO
        }
    }

    const val themeId: String = "billet"
    /**
     * Computed once at object init; an unrecognised themeId falls back to HALO instead of failing.
     */
    val theme: Theme = Theme.fromId(themeId)

    /** Version de l'app. */
    const val appVersion: String = "1.0.0-beta.2"

    /** Hôtes de substitution refusés par requireValid(). */
    private val DEVELOPMENT_HOSTS: Set<String> = setOf("api.invalid", "support.invalid")

    /**
     * Vérifie que la marque est exploitable ; lève une IllegalStateException sinon.
     */
    fun requireValid() {
        // A malformed URL makes URI throw; mapping it to null lets checkNotNull report it as an
        // IllegalStateException like the other checks.
        val uri = runCatching { URI(apiBaseUrl) }.getOrNull()
        checkNotNull(uri) { "BrandTokens.apiBaseUrl illisible : $apiBaseUrl" }
        // Only the https scheme passes; http or a missing scheme fails.
        check(uri.scheme == "https") { "BrandTokens.apiBaseUrl doit être en https." }

        // L'URL de base ne porte pas de chemin.
        val path = uri.path
        check(path.isNullOrEmpty() || path == "/") {
            "BrandTokens.apiBaseUrl ne doit pas porter de chemin."
        }

        // Hôtes de substitution : une release ne doit jamais les porter.
        check(uri.host !in DEVELOPMENT_HOSTS) {
            "BrandTokens.apiBaseUrl n'a pas été remplacé au build (${uri.host})."
        }

        // Identifiant d'application au format attendu.
        check(Regex("^[0-9A-HJKMNP-TV-Za-z-]{20,40}$").matches(appId)) {
            "BrandTokens.appId n'a pas été remplacé au build."
        }
        // isNotBlank also rejects whitespace-only values.
        check(packageName.isNotBlank()) { "BrandTokens.packageName manquant." }
        check(appName.isNotBlank()) { "BrandTokens.appName manquant." }
    }

    /** Vrai si la marque est exploitable. */
    val isValid: Boolean get() = runCatching { requireValid() }.isSuccess
}
