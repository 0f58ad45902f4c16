package com.example.androidtransfer

internal class UploadFailedAction(
    private val activity: MainActivity,
    private val progressKey: String,
    private val file: MainActivity.LocalUploadFile,
    private val ex: Exception
) : () -> Unit {
    /**
     * Exception.message can be null, so a generic text is used.
     */
    override fun invoke() {
        activity.failTransferProgress(progressKey, file.name, "Android -> PC", ex.message ?: "unbekannter Fehler")
    }
}
