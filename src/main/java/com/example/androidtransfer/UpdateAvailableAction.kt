/*
 * Refreshes the version text first, then shows and logs the new version name, and the status says
 * the APK is being loaded.
 */
package com.example.androidtransfer

internal class UpdateAvailableAction(
    private val activity: MainActivity,
    private val latestName: String
) : () -> Unit {
    override fun invoke() {
        activity.updateAppVersionText()
        activity.updateState("Neue Version $latestName verfügbar. APK wird geladen.")
        activity.appendLog("Update verfügbar: $latestName")
    }
}
