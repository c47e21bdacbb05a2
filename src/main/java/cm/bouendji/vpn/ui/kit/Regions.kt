package cm.bouendji.vpn.ui.kit

import java.util.Locale

/** Dérive le code pays (ISO 3166-1 alpha-2, en minuscules) d'une valeur de région. */
internal object Regions {
  /** Retourne "fr", "us", … si region est déjà un code 2 lettres, sinon null. */
  fun code(region: String): String? {
    val r = region.trim().lowercase()
    // Only a trimmed two-letter alphabetic value counts: " FR " gives "fr", "USA" gives null.
    return if (r.length == 2 && r.all { it.isLetter() }) r else null
  }

  /** Nom du pays en français (ex. "France"), sinon la région avec une majuscule initiale ("Serveur" si vide). */
  fun countryName(region: String): String {
    val cc = code(region)
    if (cc == null) return region.ifBlank { "Serveur" }.replaceFirstChar { it.uppercase() }
    // The empty language leaves only the country, named in French.
    val name = Locale("", cc.uppercase()).getDisplayCountry(Locale.FRENCH)
    // Falls back to the uppercase code when no name comes back.
    return name.ifBlank { cc.uppercase() }
  }
}
