/*
 * As a () -> Unit, it runs wherever a plain callback is taken; the Toast part needs a thread with
 * a Looper, such as the main thread.
 */
package com.example.androidtransfer

import android.widget.Toast

/**
 * Shows an error in the status line, the log and a Toast.
 */
internal class ErrorAction(
    private val activity: MainActivity,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        activity.updateState(message)
        activity.appendLog("Fehler: $message")
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
