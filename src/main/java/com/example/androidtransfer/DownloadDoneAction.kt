/*
 * Callback for a finished PC-to-Android download: it closes the download's progress entry at 100
 * percent, then reports the target description in the status line and the log.
 */
package com.example.androidtransfer

internal class DownloadDoneAction(
    private val activity: MainActivity,
    private val progressKey: String,
    private val output: MainActivity.TargetOutput
) : () -> Unit {
    override fun invoke() {
        val size = output.file.length()
        // For an empty file, the total passed is 1 rather than 0, while the done count stays 0.
        activity.finishTransferProgress(
            progressKey,
            output.file.name,
            "PC -> Android",
            activity.transferProgressText(100, size, size.coerceAtLeast(1L)),
        )
        activity.updateState("Empfangen: ${output.description}")
        activity.appendLog("Empfangen: ${output.description}")
    }
}
