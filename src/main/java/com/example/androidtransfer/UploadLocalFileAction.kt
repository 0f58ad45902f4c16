package com.example.androidtransfer

internal class UploadLocalFileAction(
    private val file: MainActivity.LocalUploadFile,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // One key links this upload's progress to its done or failed entry; equal descriptions
        // share a key.
        val progressKey = "manual-upload-"+file.description
        try {
            val result = activity.postMultipartFile("/api/device/upload", file, progressKey, "Android -> PC")
            activity.ui(UploadDoneAction(activity, progressKey, file, result))
        } catch (e: Exception) {
            activity.ui(UploadFailedAction(activity, progressKey, file, e))
            activity.showError("Upload fehlgeschlagen: " + (e.message ?: "unbekannter Fehler"))
        }
    }
}
