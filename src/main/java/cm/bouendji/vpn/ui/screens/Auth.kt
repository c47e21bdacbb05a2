/*
 * Builds the combined sign-up and sign-in screen as a Compose tree over a decorative wave band.
 * Every field value lives in controller.authForm, and each edit writes back a copy of it. The
 * register flag on that form decides which rows appear: country, names, WhatsApp number and
 * referral code for registration, or email and password alone for login. Submission goes through
 * controller.authenticate, with controller.busy driving the button's loading state and
 * controller.error shown as a red footer. The community rows appear only when their BrandTokens
 * URLs are not blank.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.ui.COUNTRIES
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.ShellContext
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.Btn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.Divider
import cm.bouendji.vpn.ui.kit.DisplayTitle
import cm.bouendji.vpn.ui.kit.FinePrint
import cm.bouendji.vpn.ui.kit.FormRow
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.GroupFooter
import cm.bouendji.vpn.ui.kit.GroupHeader
import cm.bouendji.vpn.ui.kit.Guil
import cm.bouendji.vpn.ui.kit.Guilloche
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Lead
import cm.bouendji.vpn.ui.kit.ListRow
import cm.bouendji.vpn.ui.kit.Segmented
import cm.bouendji.vpn.ui.kit.Stack
import cm.bouendji.vpn.ui.theme.LocalTokens

// ═══════════════════════════════════════════════════════════════
//  AuthScreen
// ═══════════════════════════════════════════════════════════════

@Composable
fun AuthScreen(ctx: ShellContext) {
    val controller = ctx.c
    val t = LocalTokens.current

    // form is read once per composition, and its register flag and values shape the whole layout
    // below. The field callbacks copy controller.authForm at the moment they run, not this
    // captured form, so each keystroke builds on the latest stored value.
    val form = controller.authForm

    // Box children stack in the order they are declared, so the Guilloche is drawn first and sits
    // behind the column of content.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The band is 250dp tall, spans the full width and is drawn at 0.9 alpha. It gets no
        // status-bar padding, so it extends up behind the status bar.
        Guilloche(
            kind = Guil.WAVES,
            color = t.guilloche,
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp)
                .graphicsLayer { alpha = 0.9f },
        )
        // statusBarsPadding applies only to this column, which pushes the form below the status
        // bar while the background band stays put.
        Column(
            modifier = Modifier.statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenColumn {
                Column(
                    modifier = Modifier.padding(
                        start = 4.dp,
                        top = 26.dp,
                        end = 4.dp,
                        bottom = 4.dp,
                    ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    BrandIcon(sizeDp = 64)
                    Spacer(Modifier.height(20.dp))
                    DisplayTitle("Bienvenue sur\nKestrel Net.", size = 38.sp)
                    Spacer(Modifier.height(10.dp))
                    // The lead sentence changes with the mode, so switching tabs rewrites it along
                    // with the fields.
                    Lead(
                        if (form.register) "Crée ton compte : ton accès s'active dès que ton paiement est confirmé."
                        else "Connecte-toi avec l'adresse e-mail de ton compte.",
                    )
                }

                Spacer(Modifier.height(14.dp))

                // Index 0 maps to register = true and index 1 to login. Changing tab also clears
                // controller.error, so a message raised in one mode does not linger in the other.
                Segmented(
                    options = listOf("Inscription", "Connexion"),
                    selected = if (form.register) 0 else 1,
                    onChange = { i ->
                        controller.authForm = form.copy(register = (i == 0))
                        controller.error = null
                    },
                )

                if (form.register) {
                    GroupHeader("Identité")
                    Group {
                        // Each COUNTRIES entry is a pair whose first element is shown here as the
                        // country and whose second element becomes the WhatsApp dial prefix.
                        // form.countryIndex must be a valid index into COUNTRIES, or this lookup
                        // throws. Tapping the row only sets controller.sheet to "country"; the
                        // choice itself is made outside this screen.
                        ListRow(
                            title = "Pays",
                            value = COUNTRIES[form.countryIndex].first,
                            chevron = true,
                            onClick = { controller.sheet = "country" },
                        )
                        Divider()
                        FormRow(
                            label = "Nom",
                            value = form.lastName,
                            onValueChange = { v -> controller.authForm = controller.authForm.copy(lastName = v) },
                            placeholder = "Ndam",
                        )
                        Divider()
                        FormRow(
                            label = "Prénoms",
                            value = form.firstNames,
                            onValueChange = { v -> controller.authForm = controller.authForm.copy(firstNames = v) },
                            placeholder = "Amina",
                        )
                    }
                }

                // The same group holds the email and password in both modes; only its header text
                // and the extra WhatsApp row depend on register.
                GroupHeader(if (form.register) "Contact" else "Compte")
                Group {
                    if (form.register) {
                        // The prefix is "+" followed by the second element of the selected country
                        // pair, so a pair holding "44" shows "+44" before the number. The typed
                        // value is stored without that prefix.
                        FormRow(
                            label = "WhatsApp",
                            value = form.phone,
                            onValueChange = { v -> controller.authForm = controller.authForm.copy(phone = v) },
                            placeholder = "6XX XX XX XX",
                            keyboardType = KeyboardType.Phone,
                            prefix = "+${COUNTRIES[form.countryIndex].second}",
                        )
                        // This divider sits inside the register branch so login mode never shows a
                        // separator above the email row.
                        Divider()
                    }
                    FormRow(
                        label = "E-mail",
                        value = form.email,
                        onValueChange = { v -> controller.authForm = controller.authForm.copy(email = v) },
                        placeholder = "toi@exemple.com",
                        keyboardType = KeyboardType.Email,
                    )
                    Divider()
                    // isPassword masks the typed characters, and the password keyboard type is
                    // requested.
                    FormRow(
                        label = "Mot de passe",
                        value = form.password,
                        onValueChange = { v -> controller.authForm = controller.authForm.copy(password = v) },
                        placeholder = "8 caractères minimum",
                        keyboardType = KeyboardType.Password,
                        isPassword = true,
                    )
                }

                if (form.register) {
                    GroupHeader("Parrainage")
                    Group {
                        // Every keystroke is upper-cased before it is stored, so typing "ab12"
                        // keeps "AB12" in authForm.referral. The field uses a monospaced style.
                        FormRow(
                            label = "Code",
                            value = form.referral,
                            onValueChange = { v -> controller.authForm = controller.authForm.copy(referral = v.uppercase()) },
                            placeholder = "Facultatif",
                            isMono = true,
                        )
                    }
                }

                // Shows controller.error in the danger style. It follows the field groups, so the
                // message appears just above the action buttons.
                GroupFooter(controller.error, danger = true)
                // In login mode this footer receives null instead of the WhatsApp note.
                GroupFooter(
                    if (form.register) "Ton numéro WhatsApp identifie ton compte auprès du support." else null,
                )

                Stack {
                    // One button serves both modes. Only its label changes, and it always calls
                    // controller.authenticate. controller.busy switches it to its loading state.
                    BlockBtn(
                        label = if (form.register) "Créer mon compte" else "Se connecter",
                        onClick = controller::authenticate,
                        loading = controller.busy,
                    )
                    // Opens Screen.PLANS through controller.go. It is available in both modes, so
                    // plans can be viewed before any account exists.
                    BlockBtn(
                        label = "Voir les forfaits",
                        onClick = { controller.go(Screen.PLANS) },
                        kind = BtnKind.TINTED,
                    )
                }

                // Bloc communauté — présent seulement si au moins un lien est renseigné.
                // Les deux liens sont vides : rien n'est affiché.
                if (BrandTokens.communityWhatsappUrl.isNotBlank() || BrandTokens.communityTelegramUrl.isNotBlank()) {
                    // Each community row below re-checks its own URL, so this group can hold one
                    // row, or two rows separated by a divider.
                    GroupHeader("Communauté")
                    Group {
                        if (BrandTokens.communityWhatsappUrl.isNotBlank()) {
                            // Opens the WhatsApp URL through controller.platform.openUrl. The
                            // green icon color is fixed here and does not come from the theme
                            // tokens.
                            ListRow(
                                title = "Rejoins notre communauté WhatsApp",
                                icon = Ic.Whatsapp,
                                iconColor = Color(0xFF25D366),
                                subtitle = "Nouveautés et annonces du service",
                                chevron = true,
                                onClick = { controller.platform.openUrl(BrandTokens.communityWhatsappUrl) },
                            )
                        }
                        // Séparateur uniquement si les deux liens existent.
                        if (BrandTokens.communityWhatsappUrl.isNotBlank() && BrandTokens.communityTelegramUrl.isNotBlank()) {
                            Divider(inset = 58.dp)
                        }
                        if (BrandTokens.communityTelegramUrl.isNotBlank()) {
                            // Mirrors the WhatsApp row, but for the Telegram URL and with a fixed
                            // blue icon color.
                            ListRow(
                                title = "Rejoins-nous sur Telegram",
                                icon = Ic.Telegram,
                                iconColor = Color(0xFF2AABEE),
                                subtitle = "Astuces et annonces",
                                chevron = true,
                                onClick = { controller.platform.openUrl(BrandTokens.communityTelegramUrl) },
                            )
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))

                // Help is delegated to ctx.openSupport, not to the controller. The button is a
                // full-width plain button 44dp high.
                Btn(
                    label = "Besoin d'aide ?",
                    onClick = ctx.openSupport,
                    modifier = Modifier.fillMaxWidth(),
                    kind = BtnKind.PLAIN,
                    height = 44.dp,
                )

                // The terms notice is the last element of the column, so it stays below the help
                // button in both modes.
                FinePrint("En continuant, tu acceptes les conditions d'utilisation du service.")
            }
        }
    }
}
