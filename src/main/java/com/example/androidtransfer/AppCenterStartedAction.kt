/*
 * Called as a no-argument function, it puts the given version name in the status line and logs
 * that the download started.
 */
package com.example.androidtransfer

internal class AppCenterStartedAction(
    private val activity: MainActivity,
    private val versionName: String
) : () -> Unit {
    override fun invoke() {
        activity.updateState("App Center $versionName wird direkt geladen")
        activity.appendLog("App-Center-Download gestartet: $versionName")
    }
}
