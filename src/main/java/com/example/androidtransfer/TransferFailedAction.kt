/*
 * Callback that marks the progressKey entry as failed in MainActivity's progress view, then puts
 * the name in the status line and the name plus message in the log.
 */
package com.example.androidtransfer

internal class TransferFailedAction(
    private val activity: MainActivity,
    private val progressKey: String,
    private val name: String,
    private val direction: String,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        activity.failTransferProgress(progressKey, name, direction, message)
        activity.updateState("Download fehlgeschlagen: $name")
        activity.appendLog("Download fehlgeschlagen: $name: $message")
    }
}
