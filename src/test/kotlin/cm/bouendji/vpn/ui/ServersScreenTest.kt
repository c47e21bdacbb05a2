package cm.bouendji.vpn.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.host.tab
import cm.bouendji.vpn.host.waitForText
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Job 6 on the real MainActivity: the search narrows the list, a starred server is the only one
 * under "Favoris", a chosen server is announced and is still the chosen one after a relaunch.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ServersScreenTest : AppHost() {

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    @Test
    fun searchFavouriteAndChosenServerKeptAcrossRelaunch() {
        signedUpAccount(paid = true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ui.tab("Serveurs")
            ui.waitForText("Francfort")
            val search = ui.onNodeWithContentDescription("Rechercher un pays ou une ville")
            search.performTextInput("Londres")
            gone("Francfort"); gone("Paris")
            ui.onAllNodes(star).assertCountEquals(1)
            ui.onNode(star).performClick() // favori : Londres
            search.performTextClearance()
            ui.waitForText("Paris")

            ui.onNodeWithText("Favoris").performClick()
            gone("Paris"); gone("Francfort")
            ui.onNodeWithText("Londres").performClick()
            ui.waitForText("Serveur choisi : Londres")

            // Relaunch: Home's server panel shows the kept choice, and the favourite is still one.
            scenario.recreate()
            ui.waitForText("Touche pour te protéger")
            ui.waitForText("Londres")
            ui.tab("Serveurs")
            gone("Touche pour te protéger") // Home has left
            ui.onNodeWithText("Favoris").performClick()
            gone("Francfort")
            ui.onAllNodesWithText("Londres").assertCountEquals(1)
        }
    }

    /** The star of a server row, found by its click label. */
    private val star = SemanticsMatcher("étoile") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Favori" }

    /** Runs the main looper until no node shows [text]. */
    private fun gone(text: String) {
        val end = System.currentTimeMillis() + 15_000
        while (ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) {
            check(System.currentTimeMillis() < end) { "« $text » reste affiché" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}
