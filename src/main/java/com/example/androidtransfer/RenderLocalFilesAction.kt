/*
 * Renders the found local files and reports their count. It then logs how many folders
 * lastCheckedUploadFolders holds at that moment.
 */
package com.example.androidtransfer

internal class RenderLocalFilesAction(
    private val activity: MainActivity,
    private val files: List<MainActivity.LocalUploadFile>
) : () -> Unit {
    override fun invoke() {
        activity.renderLocalUploadFiles(files)
        activity.updateState("${files.size} lokale Datei(en) im Upload-Ordner gefunden")
        activity.appendLog("Upload-Suche: ${activity.lastCheckedUploadFolders.size} Ordner geprüft")
    }
}
