/*
 * Single Robolectric test that launches MainActivity against a fresh PcServer and checks the
 * unpaired status, every button label and the version line; the finally block stops the server
 * even when an assertion fails.
 */
package com.example.androidtransfer

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsWithItsScreen() {
        val server = startServer()
        try {
            val activity = launch(server)
            waitUntil("nicht verbunden") { shows(activity, "Noch nicht verbunden") }
            val screen = texts(activity)
            for (button in listOf("Pairing starten", "Admin-Code verbinden", "Aufträge laden", "Alle herunterladen", "Lokale Dateien",
                "Ordner öffnen", "Dateiliste senden", "Update prüfen", "App Center installieren")) {
                // The label doubles as the failure message.
                assertTrue(button, button in screen)
            }
            assertTrue(screen.toString(), shows(activity, "Version 1.0 (1)"))
        } finally {
            server.stop()
        }
    }
}
