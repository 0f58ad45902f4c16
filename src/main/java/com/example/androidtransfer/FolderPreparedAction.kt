/*
 * Hides the transfer progress, then shows and logs the same message containing the prepared
 * output's description.
 */
package com.example.androidtransfer

internal class FolderPreparedAction(
    private val activity: MainActivity,
    private val output: MainActivity.TargetOutput
) : () -> Unit {
    override fun invoke() {
        activity.hideTransferProgress(0)
        activity.updateState("Ordner vorbereitet: ${output.description}")
        activity.appendLog("Ordner vorbereitet: ${output.description}")
    }
}
