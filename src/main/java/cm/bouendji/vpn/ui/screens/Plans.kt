package cm.bouendji.vpn.ui.screens

import cm.bouendji.vpn.net.ApiClient
import java.text.NumberFormat
import java.util.Locale

/** Ordre des niveaux tarifaires : d'abord l'illimité, puis le limité. */
val TIER_ORDER = listOf("free-labs", "paid-gcp")

/**
 * Any tier other than "paid-gcp", unknown ones included, gets the unlimited label.
 */
fun tierLabel(tier: String): String = when (tier) {
    "paid-gcp" -> "Limité"
    else -> "Illimité"
}

fun tierHint(tier: String): String = when (tier) {
    "paid-gcp" ->
        "Serveurs stables, disponibles en continu, avec un volume de données par forfait."
    else ->
        "Données sans limite ; les serveurs tournent par cycles et l'application bascule seule de l'un à l'autre."
}

/** Montant groupé à la française, avec des espaces ordinaires comme séparateurs de milliers. */
fun fcfa(amount: Int): String = NumberFormat.getIntegerInstance(Locale.FRANCE).format(amount)
    .replace('\u202f', ' ')
    .replace('\u00a0', ' ')

/** Durée lisible à partir d'un nombre de jours (1 jour → "24 heures", multiples de 30 → "N mois"). */
fun durationLabel(days: Int): String = when {
    days == 1 -> "24 heures"
    // Months are checked before weeks, so 210 days reads "7 mois" and not "30 semaines". The >= 30
    // guard keeps 0 out of this branch, so 0 falls through to "0 semaines".
    days % 30 == 0 && days >= 30 -> if (days == 30) "1 mois" else "${days / 30} mois"
    days % 7 == 0 -> if (days == 7) "1 semaine" else "${days / 7} semaines"
    else -> "$days jours"
}

/**
 * The plural only applies above 1, so both 0 and 1 give "appareil".
 */
private fun planSummary(plan: ApiClient.PlanDto): String =
    "${durationLabel(plan.durationDays)} · ${plan.deviceLimit} appareil" +
        if (plan.deviceLimit > 1) "s" else ""

private val cardWord: String
    get() = "NJI".ifBlank { "Sentinel VPN".uppercase() }

/** Initiales des deux premiers mots du nom de l'application. */
private val series: String
    get() = "Sentinel VPN".split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
