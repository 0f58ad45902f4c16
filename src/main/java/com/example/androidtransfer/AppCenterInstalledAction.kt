/*
 * Called as a no-argument function, it shows a loaded status first and then passes the stored APK
 * file to installDownloadedApk.
 */
package com.example.androidtransfer

import java.io.File

internal class AppCenterInstalledAction(
    private val activity: MainActivity,
    private val apkFile: File
) : () -> Unit {
    override fun invoke() {
        activity.updateState("App Center geladen. Installation wird geöffnet.")
        activity.installDownloadedApk(apkFile)
    }
}
