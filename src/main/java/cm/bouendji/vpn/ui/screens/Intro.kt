/*
 * Renders the app's entry flow: a splash with a guilloche pattern behind the brand icon, a
 * three-page swipeable onboarding, a VPN permission screen, and a bottom-sheet host whose body is
 * chosen by the controller's sheet key. Every screen reads its colors from LocalTokens and sends
 * user actions back through the AppController. finishOnboarding ends onboarding, go navigates,
 * platform.toggleTunnel acts on the tunnel, and setting sheet to null closes the sheet. BrandIcon
 * and Mascot are shared across screens; Mascot floats by default and is drawn still inside sheets.
 * BrandTokens.memberWord decides the third slide's wording and whether a word appears in the seal.
 */
package cm.bouendji.vpn.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.BuildConfig
import cm.bouendji.vpn.R
import cm.bouendji.vpn.brand.BrandTokens
import cm.bouendji.vpn.ui.AppController
import cm.bouendji.vpn.ui.Screen
import cm.bouendji.vpn.ui.CtaBar
import cm.bouendji.vpn.ui.ScreenColumn
import cm.bouendji.vpn.ui.kit.BlockBtn
import cm.bouendji.vpn.ui.kit.Btn
import cm.bouendji.vpn.ui.kit.BtnKind
import cm.bouendji.vpn.ui.kit.DisplayTitle
import cm.bouendji.vpn.ui.kit.Group
import cm.bouendji.vpn.ui.kit.Guil
import cm.bouendji.vpn.ui.kit.Guilloche
import cm.bouendji.vpn.ui.kit.Ic
import cm.bouendji.vpn.ui.kit.Lead
import cm.bouendji.vpn.ui.kit.PermArt
import cm.bouendji.vpn.ui.kit.Sheet
import cm.bouendji.vpn.ui.kit.Stack
import cm.bouendji.vpn.ui.kit.T
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens
import kotlinx.coroutines.launch

/* ============================================================
   INTRO — splash (guilloché + icône), onboarding (3 slides
   + mascotte/sceaux), écran de garde VPN, feuilles
   ============================================================ */

/** Splash : motif guilloché + icône de marque, identité en bas. */
@Composable
fun SplashScreen() {
    val t = LocalTokens.current
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Drawn first inside the Box, so the icon and the bottom identity column are stacked on
        // top of the pattern.
        Guilloche(
            Guil.ROSETTE,
            t.guilloche,
            modifier = Modifier.size(440.dp),
            spinSeconds = 120
        )
        // Centered by the Box's contentAlignment. At 116 dp, BrandIcon's 0.233 ratio gives corners
        // of about 27 dp.
        BrandIcon(sizeDp = 116)
        // Aligned to the bottom on its own, apart from the centered content. navigationBarsPadding
        // keeps the name and version above the system navigation bar before the extra 44 dp is
        // added.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            T("Atlas Tunnel", weight = FontWeight.SemiBold, size = 15.sp)
            // Shows BuildConfig.VERSION_NAME with a "v" in front, in the monospace font.
            T(
                "v${BuildConfig.VERSION_NAME}",
                color = t.label2,
                fontFamily = Fonts.mono,
                size = 12.sp
            )
        }
    }
}

/**
 * The corner radius grows with the icon at 0.233 of its edge, so the rounding keeps its proportion
 * at any size; for example, 100 gives 23.3 dp. The shadow and the clip use the same shape so the
 * shadow follows the rounded outline. The shadow comes before the clip in the modifier chain.
 */
@Composable
fun BrandIcon(sizeDp: Int) {
    Image(
        painter = painterResource(R.drawable.brand_icon),
        contentDescription = "Atlas Tunnel",
        modifier = Modifier
            .size(sizeDp.dp)
            .shadow(
                18.dp,
                RoundedCornerShape((sizeDp * 0.233f).dp),
                ambientColor = Color(0x471E5032),
                spotColor = Color(0x471E5032)
            )
            .clip(RoundedCornerShape((sizeDp * 0.233f).dp))
    )
}

/* ---------- Onboarding 3 slides ---------- */

@Composable
fun Mascot(modifier: Modifier = Modifier, float: Boolean = true) {
    // Flottement vertical lent, seulement si float est vrai
    val animatedOffset: Float = if (float) {
        // The transition is created only on the float branch. With float false, the offset is a
        // constant 0.
        val transition = rememberInfiniteTransition(label = "float")
        // Eases from 0 to -8 over 3000 ms and then reverses. The mascot rises and settles back in
        // a six-second cycle.
        val y by transition.animateFloat(
            initialValue = 0f,
            targetValue = -8f,
            animationSpec = infiniteRepeatable(
                animation = tween(3000, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ), label = "y"
        )
        y
    } else {
        0f
    }
    // translationY is in pixels, so the offset is multiplied by density to treat -8 as dp; at
    // density 3 the peak is -24 px. The shift happens in the graphics layer, not in layout.
    Image(
        painter = painterResource(R.drawable.brand_mascot),
        contentDescription = null,
        modifier = modifier.graphicsLayer { translationY = animatedOffset * density }
    )
}

/**
 * Three slides in a pager, with a Skip button at the top and dot indicators plus a Continue/Start
 * button at the bottom. The bottom button and the dots follow pagerState.currentPage.
 */
@Composable
fun OnboardingScreen(c: AppController) {
    val t = LocalTokens.current
    // Lowercases memberWord, then capitalises its first letter, so "NJI" and "nji" both become
    // "Nji" for the check below.
    val word = BrandTokens.memberWord.lowercase().replaceFirstChar { it.uppercase() }
    // Rebuilt on every recomposition. The list always holds exactly three slides; only the third
    // one's text depends on word.
    val slides = listOf(
        Slide(
            "Ta connexion,\nton territoire.",
            "Ton trafic est chiffré dans un tunnel, sur chaque réseau."
        ),
        Slide(
            "Invisible,\npartout.",
            "Wi-Fi public, voyage, café : ta connexion reste privée."
        ),
        if (word == "Nji") {
            Slide(
                "Navigue comme\nun Nji.",
                "En bamoun, Nji veut dire riche. Ici, ta richesse, c'est ta liberté."
            )
        } else {
            Slide(
                "Toujours\nconnecté.",
                "Si un serveur ne répond plus, l'application en choisit un autre toute seule."
            )
        }
    )
    // pageCount reads slides.size through a lambda, which is 3 here.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    // Needed because animateScrollToPage is a suspend call and the button's onClick is not.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(end = 8.dp, top = 2.dp),
            horizontalArrangement = Arrangement.End
        ) {
            // Skip calls the same finishOnboarding as the last-page button, so leaving onboarding
            // early or at the end ends the same way.
            Btn("Passer", onClick = c::finishOnboarding, kind = BtnKind.PLAIN, height = 44.dp)
        }
        // weight(1f) gives the pager all the height left between the Skip row and the bottom
        // controls.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            Column(Modifier.fillMaxSize().padding(top = 24.dp)) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Pages 0 and 1 get fixed art; every other page, which here is only page 2,
                    // falls to else.
                    when (page) {
                        // The width comes from the height: in a 400 dp area, the box is 368 dp
                        // tall and 294.4 dp wide. CircleShape rounds at 50 percent of the shorter
                        // side, so this taller box becomes a pill with a soft radial tint.
                        0 -> Box(
                            modifier = Modifier
                                .fillMaxHeight(0.92f)
                                .aspectRatio(0.8f)
                                .clip(CircleShape)
                                .background(
                                    Brush.radialGradient(
                                        listOf(t.accentSoft, Color.Transparent)
                                    )
                                )
                                .border(1.dp, t.noteEdge, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The rosette fills the pill, inset 10 dp so it stays inside the 1 dp
                            // border.
                            Guilloche(Guil.ROSETTE, t.guilloche, Modifier.fillMaxSize().padding(10.dp))
                            Mascot(Modifier.fillMaxWidth(0.66f))
                        }

                        1 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            Guilloche(Guil.WAVES, t.guilloche, Modifier.fillMaxSize())
                            // Anchored to the right and shifted 40 dp further right, so part of
                            // the mascot lies beyond the page's right edge.
                            Mascot(Modifier.fillMaxWidth(0.9f).align(Alignment.CenterEnd).offset(x = 40.dp))
                        }

                        else -> Box(contentAlignment = Alignment.Center) {
                            Guilloche(Guil.SEAL, t.guilloche, Modifier.size(250.dp))
                            // Uses the raw memberWord, not the capitalised word, and shows it only
                            // when it is not blank. At alpha 0.18, it sits between the seal and
                            // the mascot, which is drawn last.
                            if (BrandTokens.memberWord.isNotBlank()) T(
                                BrandTokens.memberWord,
                                color = t.accent.copy(alpha = 0.18f),
                                fontFamily = Fonts.display,
                                weight = FontWeight.SemiBold,
                                size = 54.sp
                            )
                            Mascot(Modifier.width(170.dp))
                        }
                    }
                }
                Column(Modifier.padding(horizontal = 28.dp, vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The zero is a literal prefix, so the three pages read "01 / 03" through
                        // "03 / 03".
                        T("0${page + 1}", color = t.accentText, fontFamily = Fonts.mono, weight = FontWeight.Medium, size = 13.sp)
                        T(" / 0${slides.size}", color = t.label2, size = 13.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    DisplayTitle(slides[page].title, size = 38.sp)
                    Spacer(Modifier.height(12.dp))
                    T(slides[page].text, color = t.label2, size = 17.sp, lineHeight = 25.sp)
                }
            }
        }
        Column(modifier = Modifier.navigationBarsPadding().padding(horizontal = 24.dp, vertical = 18.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally)
            ) {
                // One dot per slide: the current page's dot is 22 dp wide and the others 7 dp.
                // animateContentSize animates the width change when currentPage moves.
                slides.indices.forEach { i ->
                    val on = i == pagerState.currentPage
                    Box(
                        Modifier.animateContentSize()
                            .height(7.dp).width(if (on) 22.dp else 7.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (on) t.accent else t.label3)
                    )
                }
            }
            // slides.lastIndex is 2. On pages 0 and 1, the button reads "Continuer" and animates
            // to the next page. On page 2, it reads "Commencer" and finishes onboarding.
            BlockBtn(
                if (pagerState.currentPage == slides.lastIndex) "Commencer" else "Continuer",
                onClick = {
                    if (pagerState.currentPage == slides.lastIndex) c.finishOnboarding()
                    else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                }
            )
        }
    }
}

/* ---------- Écran de garde : autorisation VPN ---------- */

@Composable
fun VpnAuthScreen(c: AppController) {
    val t = LocalTokens.current
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.statusBarsPadding()) {
            ScreenColumn(bottomPad = true, centered = true) {
                Spacer(Modifier.height(24.dp))
                PermArt(Ic.Shield)
                Spacer(Modifier.height(18.dp))
                DisplayTitle("Une dernière étape.", align = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                Lead(
                    "Atlas Tunnel doit ajouter une configuration VPN à ton téléphone pour chiffrer ta connexion.",
                    align = TextAlign.Center
                )
                Spacer(Modifier.height(22.dp))
                // VpnAuthFeaturesContent(t) returns a function that is then called with the
                // Group's receiver.
                Group { VpnAuthFeaturesContent(t)(this) }
            }
        }
        CtaBar {
            // Continue navigates to HOME and then calls toggleTunnel, in that order. "Plus tard"
            // goes to HOME without touching the tunnel.
            BlockBtn("Continuer", onClick = {
                c.go(Screen.HOME)
                c.platform.toggleTunnel()
            })
            Btn(
                "Plus tard", onClick = { c.go(Screen.HOME) },
                kind = BtnKind.PLAIN, modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/* ---------- Feuilles ---------- */

@Composable
fun SheetHost(c: AppController) {
    val t = LocalTokens.current

    // The sheet is open whenever c.sheet is not null. Dismissing it clears the key, which closes
    // it.
    Sheet(open = c.sheet != null, onDismiss = { c.sheet = null }) {
        // Keys not listed below fall to else, which shows only a 1 dp spacer.
        when (c.sheet) {
            "appearance" -> {
                T("Apparence", size = 19.sp, weight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 6.dp))
                Spacer(Modifier.height(10.dp))
                Group { AppearanceOptions(c, t) }
            }
            "country" -> {
                T("Pays", size = 19.sp, weight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 6.dp))
                Spacer(Modifier.height(10.dp))
                // The country list is held at 420 dp and has its own scroll state, so a long list
                // scrolls inside the sheet.
                Column(Modifier.height(420.dp).verticalScroll(rememberScrollState())) {
                    Group { CountryOptions(c, t) }
                }
            }
            "renew" -> {
                Mascot(Modifier.width(92.dp), float = false)
                // expired is true whenever the loaded account has any subscription object. A
                // missing me or subscription gives the first-purchase wording.
                val expired = c.me?.subscription != null
                DisplayTitle(
                    if (expired) "Abonnement terminé" else "Choisis un forfait",
                    size = 22.sp, align = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
                Lead(
                    if (expired) "Ton accès a pris fin. Recharge ton forfait pour te reconnecter."
                    else "Le tunnel s'active dès que ton paiement est confirmé.",
                    align = TextAlign.Center
                )
                Stack { SheetButtons(c) }
            }
            "welcome" -> {
                Mascot(Modifier.width(110.dp), float = false)
                // Takes the first space-separated word of the trimmed account name, so "Ab Cd"
                // gives "Ab". It falls back to authForm.firstNames only when me, user or name is
                // null. An empty account name yields "", not null, so the title shows "Bienvenue
                // !".
                val firstName = c.me?.user?.name?.trim()?.split(" ")?.firstOrNull()
                    ?: c.authForm.firstNames.trim().split(" ").firstOrNull().orEmpty()
                DisplayTitle(
                    if (firstName.isNotBlank()) "Bienvenue, $firstName !" else "Bienvenue !",
                    size = 24.sp, align = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
                Lead(
                    "Ton compte Atlas Tunnel est prêt. Choisis un forfait : dès que le paiement est confirmé, tes serveurs arrivent et tu te connectes d'une touche.",
                    align = TextAlign.Center
                )
                Stack { SheetHostActions(c)(this) }
            }
            "import" -> {
                // importOk chooses both the check or cross art and the title. A null importMessage
                // shows as an empty lead line.
                PermArt(if (c.importOk) Ic.Check else Ic.X, size = 120.dp)
                Spacer(Modifier.height(12.dp))
                DisplayTitle(
                    if (c.importOk) "Fichier importé" else "Import refusé",
                    size = 22.sp, align = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
                Lead(c.importMessage ?: "", align = TextAlign.Center)
                Stack { sheetImportActions(c) }
            }
            "revoked" -> {
                DisplayTitle("Appareil retiré", size = 22.sp, align = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Lead(
                    "Cet appareil a été retiré de ton compte. Contacte le support pour le réactiver.",
                    align = TextAlign.Center
                )
                // The revoked sheet offers only the actions from SheetHostSupportContent; it has
                // no mascot or art.
                Stack { SheetHostSupportContent(c)(this) }
            }
            else -> Spacer(Modifier.height(1.dp))
        }
    }
}

/** Une page de l'onboarding : titre et texte. */
private data class Slide(val title: String, val text: String)
