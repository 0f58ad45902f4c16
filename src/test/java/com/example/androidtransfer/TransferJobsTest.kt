/*
 * Robolectric tests of PC-to-Android jobs. They cover listing what PcServer queues from its
 * outbox, downloading all of it into Downloads/AppTransfer, refusing a file whose checksum no
 * longer matches, and DownloadProgressStore's claim rules.
 */
package com.example.androidtransfer

import android.os.Environment
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferJobsTest {
    private val server = startServer()
    /**
     * The outbox holds a folder Fotos with a 3000-byte urlaub.jpg, plus notiz.txt at the top:
     * three jobs.
     */
    private val photo = File(server.outbox, "Fotos/urlaub.jpg").apply { parentFile.mkdirs(); writeBytes(ByteArray(3000) { it.toByte() }) }
    private val note = File(server.outbox, "notiz.txt").apply { writeText("Hallo PC") }

    @Suppress("DEPRECATION")
    private val received = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AppTransfer")

    @After
    fun stopServer() = server.stop()

    /**
     * Waits for the job count line, for example "3 Transfer-Auftrag".
     */
    private fun pairedWithJobs(count: Int) = pairedAfter(server, "Aufträge laden", "$count Transfer-Auftrag")

    @Test
    fun listShowsTheQueuedJobs() {
        val activity = pairedWithJobs(3)
        assertTrue(texts(activity).containsAll(listOf("Fotos · Ordner", "urlaub.jpg · 3 KB", "notiz.txt · 1 KB")))
    }

    @Test
    fun downloadAllWritesEveryFileAndEmptiesTheList() {
        val activity = pairedWithJobs(3)
        click(activity, "Alle herunterladen")
        // Each downloaded job is acknowledged, so the server stops listing it and the count drops
        // to 0.
        waitUntil("leere Liste") { shows(activity, "0 Transfer-Auftrag") }
        assertTrue(File(received, "Fotos").isDirectory)
        assertArrayEquals(photo.readBytes(), File(received, "Fotos/urlaub.jpg").readBytes())
        assertEquals("Hallo PC", File(received, "notiz.txt").readText())
    }

    @Test
    fun wrongChecksumFailsAndLeavesNoFile() {
        // Removing Fotos leaves notiz.txt as the only job.
        photo.parentFile.deleteRecursively()
        val activity = pairedWithJobs(1)
        // Changed after listing, so the served bytes no longer match the sha256 sent with the job.
        note.writeText("Anderer Inhalt")
        click(activity, "Herunterladen")
        waitUntil("Fehler") { shows(activity, "Fehler: Prüfsumme stimmt nicht") }
        val entry = DownloadProgressStore.snapshot().last { it.name == "notiz.txt" }
        assertEquals("failed", entry.status)
        assertTrue(entry.error, entry.error.startsWith("Prüfsumme stimmt nicht"))
        // Neither the target file nor its .part file may remain.
        assertFalse(File(received, "notiz.txt").exists())
        assertFalse(File(received, "notiz.txt.part").exists())
    }

    @Test
    fun progressStoreFetchesEachJobOnce() {
        // A job can be claimed only once, and complete keeps it unclaimable.
        assertTrue(DownloadProgressStore.claim("regel-1", "a.bin", 10))
        assertFalse("zweiter Zugriff", DownloadProgressStore.claim("regel-1", "a.bin", 10))
        DownloadProgressStore.complete("regel-1")
        assertFalse("schon fertig", DownloadProgressStore.claim("regel-1", "a.bin", 10))

        assertTrue(DownloadProgressStore.claim("regel-2", "b.bin", 10))
        // After fail, queue sets the job back to waiting, and it can be claimed again.
        DownloadProgressStore.fail("regel-2", "kaputt")
        DownloadProgressStore.queue("regel-2", "b.bin", 10)
        assertEquals("waiting", DownloadProgressStore.snapshot().first { it.id == "regel-2" }.status)
        assertTrue("erneut", DownloadProgressStore.claim("regel-2", "b.bin", 10))
    }
}
