/*
 * Robolectric run that seeds the settings from system properties and builds MainActivity. It lets
 * the activity's main-thread work run for a set time, then prints every non-blank text on screen
 * and saves a PNG of the window.
 */
package com.example.androidtransfer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app for a person to try (surefire runs it only by name, see the README): the
 * -DserverUrl, -DappCenterUpdateUrl and -DappCenterDownloadUrl properties go into the settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        val edit = prefs().edit()
        for (key in listOf("serverUrl", "appCenterUpdateUrl", "appCenterDownloadUrl")) {
            System.getProperty(key)?.let { edit.putString(key, it) }
        }
        // commit writes synchronously, so the settings are in place before MainActivity reads
        // them.
        edit.commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The run time comes from -Dseconds and is five by default; with -Dseconds=20 the loop
        // ends 20 000 ms after this line.
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Runs the tasks that background threads posted to the main looper; the sleep gives
            // those threads time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Bildschirm:")
        texts(activity).filter { it.isNotBlank() }.forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirmfoto: target/screen.png")
    }
}
