/*
 * Called as a no-argument function, it shows an update-loaded status first and then passes the
 * stored APK file to installDownloadedApk.
 */
package com.example.androidtransfer

import java.io.File

internal class InstallDownloadedApkAction(
    private val activity: MainActivity,
    private val apkFile: File
) : () -> Unit {
    override fun invoke() {
        activity.updateState("Update geladen. Installation wird geöffnet.")
        activity.installDownloadedApk(apkFile)
    }
}
