package com.example.androidtransfer

import org.json.JSONObject

internal class UploadDoneAction(
    private val activity: MainActivity,
    private val progressKey: String,
    private val file: MainActivity.LocalUploadFile,
    private val result: JSONObject
) : () -> Unit {
    override fun invoke() {
        // Total is raised to 1 for empty files, so size 0 passes (100, 0, 1).
        activity.finishTransferProgress(
            progressKey,
            file.name,
            "Android -> PC",
            activity.transferProgressText(100, file.size, file.size.coerceAtLeast(1L)),
        )
        activity.updateState("Upload fertig: " + file.name)
        // Uses the local name when no stored_filename is returned.
        activity.appendLog("Upload zum PC bereit: " + result.optString("stored_filename", file.name))
    }
}
