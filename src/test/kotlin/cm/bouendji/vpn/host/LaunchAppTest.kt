package cm.bouendji.vpn.host

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The run: launches MainActivity under Robolectric with the stand-ins, goes through the splash
 * and the onboarding to the sign-in screen, and saves each screen as a PNG in target/screenshots.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LaunchAppTest : AppHost() {

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchShowsOnboardingOnceThenSignIn() {
        app.waitForText("Passer")
        app.activity.savePng("onboarding")
        app.onNodeWithText("Passer").performClick()
        app.waitForText("Créer mon compte")
        app.activity.savePng("sign-in")

        // Relaunch: the onboarding is remembered, the splash leads straight to sign-in.
        app.activityRule.scenario.recreate()
        app.waitForText("Créer mon compte")
        app.onAllNodesWithText("Passer").assertCountEquals(0)
    }
}
