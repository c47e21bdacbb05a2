package cm.bouendji.vpn.offline

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cm.bouendji.vpn.MainActivity
import cm.bouendji.vpn.VpnApplication
import cm.bouendji.vpn.host.AppHost
import cm.bouendji.vpn.host.waitForText
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Job 10: a `.bvpn` opened with the app, then files picked from the import sheet, go through
 * ImportInbox, the controller and OfflineBundle.import, and the sheet shows each refusal.
 * Every file still carries all the faults checked after the one it is meant to hit, so each
 * message also shows the order of the checks. No key exists for the pinned Ed25519 key: the
 * last check reached is the signature.
 */
@RunWith(AndroidJUnit4::class)
class OfflineImportTest : AppHost() {

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    private val app: VpnApplication get() = ApplicationProvider.getApplicationContext()
    private var files = 0

    @Test
    fun eachCheckRefusesWithItsOwnMessageInOrder() {
        val opened = Intent(Intent.ACTION_VIEW, file(ByteArray(0))).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(opened).use { scenario ->
            ui.waitForText("Fichier vide.")
            pick(scenario, ByteArray(OfflineBundle.MAX_BYTES + 1) { ' '.code.toByte() }, "Fichier trop volumineux pour un bundle.")
            pick(scenario, "Bonjour".toByteArray(), "Ce fichier n'est pas un bundle lisible.")
            pick(scenario, bundle(v = 2, device = "autre", notAfter = PAST, id = "deja-vu"), "Version de bundle non prise en charge (2).")
            pick(scenario, bundle(device = "autre", notAfter = PAST, id = "deja-vu"), "Cet appareil n'est pas enrôlé")

            // Enrolled device, and a bundle id already consumed on it.
            app.container.deviceAuth.rememberDevice(DEVICE, "jeton")
            app.container.secureStore.putString("offline.consumed", """{"ids":["deja-vu"]}""")
            pick(scenario, bundle(device = "autre", notAfter = PAST, id = "deja-vu"), "Ce bundle a été émis pour un autre appareil.")
            pick(scenario, bundle(notAfter = "demain", id = "deja-vu"), "Date de validité illisible.")
            pick(scenario, bundle(notAfter = PAST, id = "deja-vu"), "Ce bundle a expiré le $PAST.")
            pick(scenario, bundle(id = "deja-vu"), "Ce bundle a déjà été utilisé sur cet appareil.")
            pick(scenario, bundle(id = "neuf"), "Signature invalide : ce fichier n'a pas été émis par le service.")

            ui.onNodeWithText("Import refusé").assertExists()
            assertNull(app.container.secureStore.getString("offline.toReport"))
            assertTrue(app.container.vault.isEmpty())

            // A re-created activity (a turn of the phone) keeps its intent but imports the opened file no more.
            scenario.recreate()
            ui.waitForText("Passer")
            repeat(20) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(10) }
            ui.onNodeWithText("Import refusé").assertDoesNotExist()
        }
    }

    /** "Choisir un autre fichier" in the sheet opens the system picker, which returns [bytes]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, bytes: ByteArray, message: String) {
        ui.onNodeWithText("Choisir un autre fichier").performClick()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file(bytes)))
        }
        ui.waitForText(message)
    }

    private fun file(bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, "lot-${files++}.bvpn").apply { writeBytes(bytes) })

    /** A well-formed bundle whose signature the pinned key refuses. */
    private fun bundle(v: Int = 1, device: String = DEVICE, notAfter: String = FUTURE, id: String): ByteArray {
        fun b64(size: Int) = Base64.getEncoder().encodeToString(ByteArray(size) { (it * 7).toByte() })
        return """{"v":$v,"bundleId":"$id","deviceId":"$device","issuedAt":"2025-01-01T00:00:00Z",
            "notAfter":"$notAfter","revision":3,"envelope":{"version":1,"ephemeralKey":"${b64(65)}",
            "salt":"${b64(32)}","iv":"${b64(12)}","ciphertext":"${b64(200)}","tag":"${b64(16)}"},
            "sig":"${b64(64)}"}""".toByteArray()
    }

    private companion object {
        const val DEVICE = "appareil-1"
        const val PAST = "2020-01-01T00:00:00Z"
        const val FUTURE = "2099-01-01T00:00:00Z"
    }
}
