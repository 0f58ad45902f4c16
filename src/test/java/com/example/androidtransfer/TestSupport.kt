/*
 * Helpers the Robolectric tests share. They start PcServer, point the app's settings at it and
 * launch MainActivity, then drive the screen by scanning the view tree for texts and buttons while
 * pumping the main looper until a condition holds.
 */
package com.example.androidtransfer

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pcserver.OfferedApk
import pcserver.PcServer

/** A stand-in PC server on a free port with fresh outbox and inbox folders. */
fun startServer(update: OfferedApk? = null, appCenter: OfferedApk? = null): PcServer {
    val folder = Files.createTempDirectory("pc").toFile()
    // Port 0 lets the system pick a free port; inbox is not created here, because the server makes
    // it on the first upload.
    return PcServer(0, File(folder, "outbox").apply { mkdirs() }, File(folder, "inbox"), "424242", update, appCenter).start()
}

fun prefs(): android.content.SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(APK_CLEANUP_PREFS, Context.MODE_PRIVATE)

/** Points the app at [server], as a run would, and starts MainActivity. */
fun launch(server: PcServer): MainActivity {
    prefs().edit()
        .putString("serverUrl", server.url)
        .putString("appCenterUpdateUrl", server.url + "/app_update_check.php?app=center")
        .putString("appCenterDownloadUrl", server.url + "/app_download_latest.php?app=center")
        .commit()
    // The commit above is synchronous, so onCreate already sees the URLs; setup runs create, start
    // and resume.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs what background threads posted to the main thread until [condition] holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // Gives up after 15 seconds; each round runs the posted tasks, checks the condition, then
    // sleeps 20 ms for the threads.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Nicht eingetreten: $what")
}

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

fun texts(activity: Activity): List<String> =
    views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** True once a text on the screen starts with [prefix]. */
fun shows(activity: Activity, prefix: String): Boolean = texts(activity).any { it.startsWith(prefix) }

fun click(activity: Activity, text: String) {
    // Takes the first button in tree order whose label starts with text; "Herunterladen" therefore
    // does not match "Alle herunterladen".
    val button = views(activity.window.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString().startsWith(text) }
        ?: throw AssertionError("Kein Knopf: $text in ${texts(activity)}")
    button.performClick()
}

/** Starts MainActivity paired with [server], presses [button] and waits until [shown] shows. */
fun pairedAfter(server: PcServer, button: String, shown: String): MainActivity {
    val activity = launch(server)
    pairWithAdminCode(activity)
    click(activity, button)
    waitUntil(shown) { shows(activity, shown) }
    return activity
}

/** Pairs [activity] with the admin code the stand-in was started with. */
fun pairWithAdminCode(activity: MainActivity) {
    views(activity.window.decorView).filterIsInstance<EditText>().first().setText("424242")
    click(activity, "Admin-Code verbinden")
    // Waits for both the connected state and the code line.
    waitUntil("gekoppelt") { shows(activity, "Mit dem PC verbunden") && shows(activity, "Code: 424242") }
}
