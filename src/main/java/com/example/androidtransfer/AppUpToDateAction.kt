/*
 * Refreshes the version text first, then sets the up-to-date status message.
 */
package com.example.androidtransfer

internal class AppUpToDateAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.updateAppVersionText()
        activity.updateState("App ist aktuell")
    }
}
