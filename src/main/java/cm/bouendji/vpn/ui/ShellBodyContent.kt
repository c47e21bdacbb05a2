/*
 * Draws the app shell's body as a full-size box in the theme background color. Inside it sit the
 * animated current screen, a bottom tab bar, a top notice banner, the sheet host and a toast, each
 * later child drawn over the earlier ones. Screen, sign-in state, motion preference and navigation
 * direction are read from the controller, and the banner text comes from the given State. Changes
 * to any of these values redraw the shell.
 */
package cm.bouendji.vpn.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cm.bouendji.vpn.ui.kit.Toast
import cm.bouendji.vpn.ui.screens.SheetHost
import cm.bouendji.vpn.ui.theme.Tokens
import cm.bouendji.vpn.vpn.TunnelState

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected; all of its inputs are fixed when it is constructed.
 */
internal class ShellBodyContent(
    private val tokens: Tokens,
    private val controller: AppController,
    private val context: ShellContext,
    private val noticeState: State<String?>,
    private val tunnelState: TunnelState,
    private val onOpenSupport: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(tokens.bg),
            contentAlignment = Alignment.TopStart
        ) {
            // Plain fade with reduced motion, otherwise slide in the direction of navigation.
            val transitionSpec = remember(controller) {
                // The spec is remembered once per controller instance, but reduceMotion and
                // forward are read inside the lambda, so each transition uses their values at the
                // moment it starts.
                val spec: AnimatedContentTransitionScope<Screen>.() -> ContentTransform = {
                    if (controller.reduceMotion) {
                        fadeIn(animationSpec = tween(120)) togetherWith fadeOut(
                            animationSpec = tween(
                                120
                            )
                        )
                    } else {
                        // With a width of 1080 px going forward, the new screen enters from 67 px
                        // to the right (integer division), and the old one leaves toward -67 px;
                        // going back flips both signs.
                        val dir = if (controller.forward) 1 else -1
                        (slideInHorizontally(animationSpec = tween(320), initialOffsetX = { it / 16 * dir }) + fadeIn(
                            animationSpec = tween(
                                320
                            )
                        )) togetherWith (slideOutHorizontally(
                            animationSpec = tween(320),
                            targetOffsetX = { -it / 16 * dir }) + fadeOut(
                            animationSpec = tween(
                                200
                            )
                        ))
                    }
                }
                spec
            }
            AnimatedContent(
                targetState = controller.screen,
                transitionSpec = transitionSpec,
                label = "screen",
                content = ShellScreen(tokens, context)
            )

            // Tabs appear only for signed-in users on screens listed in TABS; offsets of twice the
            // bar's height start and end it fully below the box.
            val showTabs = controller.signedIn && controller.screen in TABS
            AnimatedVisibility(
                modifier = Modifier.align(Alignment.BottomCenter),
                visible = showTabs,
                enter = slideInVertically { it * 2 },
                exit = slideOutVertically { it * 2 },
            ) {
                ShellTabs(controller)
            }

            val bannerText = noticeState.value
            // The banner needs non-null text and a signed-in user, and is hidden on the splash and
            // onboarding screens even when a notice exists.
            val showBanner = bannerText != null && controller.signedIn &&
                controller.screen !in setOf(Screen.SPLASH, Screen.ONBOARDING)

            AnimatedVisibility(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                visible = showBanner,
                enter = slideInVertically { -it * 2 },
                exit = slideOutVertically { -it * 2 },
            ) {
                ShellBanner(tunnelState, bannerText, controller, onOpenSupport)
            }

            // The sheet host and toast come last, so they are drawn above the screens, tabs and
            // banner.
            SheetHost(controller)

            Toast(controller.toast)
        }
    }
}
