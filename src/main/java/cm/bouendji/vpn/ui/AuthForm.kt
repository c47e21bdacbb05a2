package cm.bouendji.vpn.ui

/** Champs du formulaire d'authentification. */
data class AuthForm(
    val register: Boolean = true,
    val countryIndex: Int = 0,
    val lastName: String = "",
    val firstNames: String = "",
    val phone: String = "",
    val email: String = "",
    val password: String = "",
    val referral: String = "",
)
