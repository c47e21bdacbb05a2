package cm.bouendji.vpn.ui

/** Ordre d'affichage des onglets. */
val TABS = listOf(Screen.HOME, Screen.SERVERS, Screen.PLANS, Screen.PROFILE)

/** Indicatifs téléphoniques. */
val COUNTRIES = listOf(
    "Cameroun" to "237",
    "Côte d'Ivoire" to "225", "Sénégal" to "221", "Gabon" to "241",
    "Congo" to "242", "RD Congo" to "243", "Tchad" to "235", "Centrafrique" to "236",
    "Guinée équatoriale" to "240", "Bénin" to "229", "Togo" to "228",
    "Burkina Faso" to "226", "Mali" to "223", "Niger" to "227", "Guinée" to "224",
    "Nigeria" to "234",
    "France" to "33", "Belgique" to "32", "Suisse" to "41", "Canada" to "1",
    "États-Unis" to "1",
)
