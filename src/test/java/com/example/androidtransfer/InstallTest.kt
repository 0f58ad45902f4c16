/*
 * Robolectric tests of the app's APK handling. They cover installing an update or the App Center
 * from PcServer through a FileProvider install intent, the delayed cleanup of downloaded APKs, and
 * the install relay refusing a foreign caller.
 */
package com.example.androidtransfer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pcserver.OfferedApk
import pcserver.PcServer

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * 5000 bytes cycling through 0 to 6, so a saved copy can be compared byte for byte with the
     * offered APK.
     */
    private val apk = File.createTempFile("angebot", ".apk").apply { writeBytes(ByteArray(5000) { (it % 7).toByte() }) }
    private var server: PcServer? = null

    @After
    fun stopServer() {
        server?.stop()
        // FileProvider keeps its roots per process; each Robolectric test has other folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Suppress("DEPRECATION")
    private fun installIntent(activity: MainActivity, button: String): Intent {
        // Lets canRequestPackageInstalls report true, so the installer intent is the next activity
        // started.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Draining the queue first means the activity awaited below can only come from the click.
        while (shadowOf(activity).nextStartedActivity != null) Unit // the storage permission request
        click(activity, button)
        waitUntil("Installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        assertEquals("com.example.androidtransfer.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return intent
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        val server = startServer(update = OfferedApk(apk, 2, "2.0")).also { server = it }
        val activity = launch(server)
        pairWithAdminCode(activity)
        val intent = installIntent(activity, "Update prüfen")
        // The URI path ends in the offered versionCode: update-2.apk for versionCode 2.
        assertEquals("/updates/update-2.apk", intent.data!!.path)
        val saved = File(prefs().getString("pendingUpdateApkPath", "")!!)
        assertTrue(saved.readBytes().contentEquals(apk.readBytes()))
        // This build reports itself as 1.0 with code 1, so the offered 2.0 counts as newer.
        assertTrue(shows(activity, "Version 1.0 (1) · Neu verfügbar: 2.0"))
    }

    @Test
    fun sameVersionIsUpToDate() {
        // The offered versionCode 1 equals the app's own, so the check ends with "App ist
        // aktuell".
        val server = startServer(update = OfferedApk(apk, 1, "1.0")).also { server = it }
        val activity = launch(server)
        pairWithAdminCode(activity)
        click(activity, "Update prüfen")
        waitUntil("aktuell") { shows(activity, "App ist aktuell") }
    }

    @Test
    fun appCenterIsDownloadedAndInstalled() {
        // No pairing is needed here: launch points appCenterUpdateUrl and appCenterDownloadUrl at
        // the server, whose App Center paths need no token.
        val server = startServer(appCenter = OfferedApk(apk, 5, "5.0")).also { server = it }
        val intent = installIntent(launch(server), "App Center installieren")
        assertTrue(intent.data!!.path!!.endsWith("/$APK_CLEANUP_DOWNLOAD_SUBDIR/app-center-5.apk"))
        assertTrue(File(prefs().getString("pendingInstallApkPath", "")!!).isFile)
    }

    @Test
    fun cleanupDeletesTargetsKeepsUndeletableOnesAndSparesPendingApks() {
        val handler = Handler(Looper.getMainLooper())
        val deleted = File(context.cacheDir, "geladen.apk").apply { writeText("apk") }
        val stuck = File(context.cacheDir, "ordner-neu").apply { mkdirs() }
        val aged = File(context.cacheDir, "ordner-alt").apply { mkdirs() }
        // Each call adds a JSON entry under APK_CLEANUP_KEY in call order, so index 2 below is the
        // folder ordner-alt.
        listOf(deleted, stuck, aged).forEach { ApkCleanup.rememberAndSchedule(context, handler, null, it.path) }
        val targets = JSONArray(prefs().getString(APK_CLEANUP_KEY, "[]"))
        // Back-dating createdAt past APK_CLEANUP_MAX_RETRY_MS makes this entry too old to keep
        // retrying.
        targets.getJSONObject(2).put("createdAt", System.currentTimeMillis() - APK_CLEANUP_MAX_RETRY_MS - 1)
        prefs().edit().putString(APK_CLEANUP_KEY, targets.toString()).commit()
        val updates = File(context.cacheDir, "updates").apply { mkdirs() }
        // Both APKs in updates are one minute past APK_CLEANUP_ORPHAN_MAX_AGE_MS, so they count as
        // old unless one is referenced.
        val old = System.currentTimeMillis() - APK_CLEANUP_ORPHAN_MAX_AGE_MS - 60_000
        val pending = File(updates, "update-2.apk").apply { writeText("apk"); setLastModified(old) }
        val stray = File(updates, "update-1.apk").apply { writeText("apk"); setLastModified(old) }
        prefs().edit().putString("pendingUpdateApkPath", pending.path).commit()

        // Advancing the main looper clock by APK_CLEANUP_DELAY_MS runs the cleanup that
        // rememberAndSchedule posted to the handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(APK_CLEANUP_DELAY_MS))

        assertFalse(deleted.exists())
        val left = JSONArray(prefs().getString(APK_CLEANUP_KEY, "[]"))
        // Only the folder still within its retry time stays listed; the file is deleted and the
        // back-dated folder is dropped from the list.
        assertEquals(1, left.length())
        assertEquals(stuck.path, left.getJSONObject(0).getString("path"))
        assertTrue(pending.exists())
        assertFalse(stray.exists())
    }

    @Test
    fun installRelayRefusesAnUntrustedCaller() {
        val intent = Intent(InstallRelayActivity.ACTION_INSTALL, Uri.fromFile(apk))
            .setClassName(context, InstallRelayActivity::class.java.name)
            .putExtra(InstallRelayActivity.EXTRA_PACKAGE, "com.example.fremd")
            .putExtra(InstallRelayActivity.EXTRA_SHA256, "0".repeat(64))
        val controller = Robolectric.buildActivity(InstallRelayActivity::class.java, intent)
        // The calling package is set on the shadow before setup, so onCreate already sees the
        // foreign caller.
        shadowOf(controller.get()).setCallingPackage("com.example.fremd")
        val activity = controller.setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("Installationsanfrage wurde aus Sicherheitsgründen abgelehnt.", ShadowToast.getTextOfLatestToast())
    }
}
