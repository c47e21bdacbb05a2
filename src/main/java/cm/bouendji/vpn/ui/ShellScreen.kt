/*
 * Maps each Screen value to the composable that draws it, inside a full-size Box painted with the
 * theme background. It returns a lambda for AnimatedContent instead of drawing directly, so the
 * caller composes a screen only when the animation shows it. Most screens receive the whole
 * ShellContext; Onboarding and VpnAuth receive only context.c, and Splash receives nothing.
 */
package cm.bouendji.vpn.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cm.bouendji.vpn.ui.screens.AuthScreen
import cm.bouendji.vpn.ui.screens.ChangelogScreen
import cm.bouendji.vpn.ui.screens.DevicesScreen
import cm.bouendji.vpn.ui.screens.HelpScreen
import cm.bouendji.vpn.ui.screens.HomeScreen
import cm.bouendji.vpn.ui.screens.InviteScreen
import cm.bouendji.vpn.ui.screens.OnboardingScreen
import cm.bouendji.vpn.ui.screens.OrderDoneScreen
import cm.bouendji.vpn.ui.screens.OrderScreen
import cm.bouendji.vpn.ui.screens.PlansScreen
import cm.bouendji.vpn.ui.screens.ProfileScreen
import cm.bouendji.vpn.ui.screens.ReferralsScreen
import cm.bouendji.vpn.ui.screens.ServersScreen
import cm.bouendji.vpn.ui.screens.SettingsScreen
import cm.bouendji.vpn.ui.screens.SplashScreen
import cm.bouendji.vpn.ui.screens.SubscriptionScreen
import cm.bouendji.vpn.ui.screens.VpnAuthScreen
import cm.bouendji.vpn.ui.theme.Tokens

/** Contenu de l'AnimatedContent du shell : un écran par valeur de [Screen]. */
internal fun ShellScreen(
    tokens: Tokens,
    context: ShellContext,
): @Composable AnimatedContentScope.(Screen) -> Unit = { screen ->
    Box(Modifier.fillMaxSize().background(tokens.bg)) {
        // A when statement over an enum has to be exhaustive in current Kotlin, so a new Screen
        // value fails to compile until it gets a branch here.
        when (screen) {
            Screen.SPLASH -> SplashScreen()
            Screen.ONBOARDING -> OnboardingScreen(context.c)
            Screen.AUTH -> AuthScreen(context)
            Screen.VPN_AUTH -> VpnAuthScreen(context.c)
            Screen.HOME -> HomeScreen(context)
            Screen.SERVERS -> ServersScreen(context)
            Screen.PLANS -> PlansScreen(context)
            Screen.ORDER -> OrderScreen(context)
            Screen.ORDER_DONE -> OrderDoneScreen(context)
            Screen.PROFILE -> ProfileScreen(context)
            Screen.SETTINGS -> SettingsScreen(context)
            Screen.SUBSCRIPTION -> SubscriptionScreen(context)
            Screen.DEVICES -> DevicesScreen(context)
            Screen.INVITE -> InviteScreen(context)
            Screen.HELP -> HelpScreen(context)
            // PAYMENT_VERIFY shows the same OrderDoneScreen as ORDER_DONE.
            Screen.PAYMENT_VERIFY -> OrderDoneScreen(context)
            Screen.CHANGELOG -> ChangelogScreen(context)
            // REFERRAL_TERMS is drawn by ReferralsScreen.
            Screen.REFERRAL_TERMS -> ReferralsScreen(context)
        }
    }
}
