/*
 * Robolectric tests of pairing with PcServer: a code issued by the server, the admin code, a wrong
 * code, and the heartbeat after a restart.
 */
package com.example.androidtransfer

import android.content.ComponentName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val server = startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun pairingStartShowsTheServersCode() {
        val activity = launch(server)
        click(activity, "Pairing starten")
        waitUntil("Code") { shows(activity, "Pairing-Code ist bereit") }
        // The code is read back from the screen line that starts with "Code: ".
        val code = texts(activity).first { it.startsWith("Code: ") }.removePrefix("Code: ")
        // The code must be six digits, as the server draws them, and the same code must be stored
        // under pairingCode.
        assertTrue(code, code.matches(Regex("\\d{6}")))
        assertEquals(code, prefs().getString("pairingCode", ""))
    }

    @Test
    fun adminCodePairsTheDeviceAndStartsTheService() {
        val activity = launch(server)
        pairWithAdminCode(activity)
        val deviceId = prefs().getString("deviceId", "").orEmpty()
        assertTrue(deviceId.startsWith("device-"))
        assertTrue(prefs().getString("deviceToken", "").orEmpty().isNotBlank())
        // Pairing with the admin code stores that code as the pairing code.
        assertEquals("424242", prefs().getString("pairingCode", ""))
        assertTrue(shows(activity, "Mit dem PC verbunden · Gerät $deviceId"))

        // The service start is read off the application's queue, then created and started by hand,
        // because Robolectric only records started services and does not run them.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ComponentName(activity, TransferSyncService::class.java), started.component)
        // The activity sends heartbeats too, so only a rise over this count shows the service's
        // own.
        val before = server.requests.count { it.startsWith("POST /api/device/heartbeat -> 200") }
        Robolectric.buildService(TransferSyncService::class.java, started).create().startCommand(0, 1)
        waitUntil("Heartbeat des Dienstes") { server.requests.count { it.startsWith("POST /api/device/heartbeat -> 200") } > before }
    }

    @Test
    fun wrongCodeShowsTheServersErrorAndSavesNothing() {
        val activity = launch(server)
        // The first EditText on screen is the code field.
        views(activity.window.decorView).filterIsInstance<android.widget.EditText>().first().setText("111111")
        click(activity, "Admin-Code verbinden")
        waitUntil("Fehler") { shows(activity, "Pairing-Code ist ungültig") }
        assertEquals("", prefs().getString("deviceId", ""))
        assertEquals("", prefs().getString("deviceToken", ""))
    }

    @Test
    fun heartbeatAtStartUpdatesTheStateLine() {
        pairWithAdminCode(launch(server))
        // A second launch reads the deviceId and token that the first pairing saved.
        val restarted = launch(server)
        waitUntil("Heartbeat") { shows(restarted, "Online / Heartbeat: ") }
        assertTrue(shows(restarted, "Mit dem PC verbunden"))
    }
}
