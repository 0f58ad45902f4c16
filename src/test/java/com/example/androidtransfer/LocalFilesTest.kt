/*
 * Robolectric tests of the local-file screens against PcServer. They cover the upload list and
 * folder view over Downloads/AppTransfer, uploads into the server's inbox, and the capped file
 * list the device sends.
 */
package com.example.androidtransfer

import android.os.Environment
import android.widget.Button
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalFilesTest {
    private val server = startServer()

    @Suppress("DEPRECATION")
    private val uploads = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AppTransfer").apply {
        File(this, "A").mkdirs()
        File(this, "b.txt").writeText("Bericht")
        File(this, "A/c.txt").writeText("c")
        File(this, "a.txt").writeText("a")
    }

    @After
    fun stopServer() = server.stop()

    private fun rows(activity: MainActivity) =
        views(activity.window.decorView).filterIsInstance<Button>().map { it.text.toString() }.dropWhile { it != "App Center installieren" }.drop(1)

    @Test
    fun localListIsSortedByDescriptionAndCountsFolders() {
        val activity = launch(server)
        click(activity, "Lokale Dateien")
        waitUntil("Liste") { shows(activity, "3 lokale Datei(en)") }
        // This order holds only if case is ignored: "a.txt" precedes "A/c.txt" because '.' sorts
        // before '/', while a plain compare would put "A/c.txt" first. Files of 1 and 7 bytes both
        // show as 1 KB.
        assertEquals(listOf("a.txt · 1 KB", "A/c.txt · 1 KB", "b.txt · 1 KB"), rows(activity))
        assertTrue(texts(activity).any { it.contains("Upload-Suche: 2 Ordner geprüft") })
    }

    @Test
    fun folderViewListsFoldersFirstAndGoesBack() {
        val activity = launch(server)
        click(activity, "Ordner öffnen")
        waitUntil("Ordner") { shows(activity, "4 Eintrag/Einträge in AppTransfer") }
        // Folder view: ".." comes first, then folders with a trailing slash, then files.
        assertEquals(listOf("..", "A/", "a.txt · 1 KB", "b.txt · 1 KB"), rows(activity))
        click(activity, "A/")
        waitUntil("Unterordner") { rows(activity) == listOf("..", "c.txt · 1 KB") }
        click(activity, "..")
        waitUntil("zurück") { shows(activity, "4 Eintrag/Einträge in AppTransfer") }
        // ".." at the AppTransfer folder leaves the folder view for the upload list.
        click(activity, "..")
        waitUntil("Upload-Liste") { shows(activity, "3 lokale Datei(en)") }
    }

    private fun pairedWithLocalList() = pairedAfter(server, "Lokale Dateien", "3 lokale Datei(en)")

    @Test
    fun uploadLandsInTheInbox() {
        val activity = pairedWithLocalList()
        click(activity, "b.txt")
        waitUntil("Upload") { shows(activity, "Upload fertig: b.txt") }
        assertEquals("Bericht", File(server.inbox, "b.txt").readText())
    }

    @Test
    fun uploadWithoutServerFails() {
        val activity = pairedWithLocalList()
        // With the server stopped, the upload request cannot connect, so the app reports failure.
        server.stop()
        click(activity, "a.txt")
        waitUntil("Fehler") { shows(activity, "Upload fehlgeschlagen: ") }
    }

    @Test
    fun fileListKeepsToTheCaps() {
        @Suppress("DEPRECATION")
        val many = File(Environment.getExternalStorageDirectory(), "Viele").apply { mkdirs() }
        // 260 files named datei-000 to datei-259; the zero padding makes name order match number
        // order.
        repeat(260) { File(many, "datei-%03d.txt".format(it)).writeText("x") }
        val activity = launch(server)
        pairWithAdminCode(activity)
        click(activity, "Dateiliste senden")
        waitUntil("gesendet") { shows(activity, "Android-Dateiliste gesendet") }
        val deviceId = prefs().getString("deviceId", "").orEmpty()
        val entries = server.snapshotOf(deviceId)!!
        val paths = (0 until entries.length()).map { entries.getJSONObject(it).getString("path") }
        // Only 250 of the 260 reach the snapshot, and the ones kept are 000 to 249.
        assertEquals(250, paths.count { it.startsWith("Viele/") })
        assertTrue("datei-249.txt vor dem Rest", "Viele/datei-249.txt" in paths && "Viele/datei-250.txt" !in paths)
    }
}
