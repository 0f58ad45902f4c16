/*
 * Renders the given entries, then shows a status with their count and the folder's name, such as 3
 * entries in that folder.
 */
package com.example.androidtransfer

import java.io.File

internal class OpenLocalFolderAction(
    private val activity: MainActivity,
    private val files: List<MainActivity.LocalUploadFile>,
    private val folder: File
) : () -> Unit {
    override fun invoke() {
        activity.renderLocalUploadFiles(files)
        activity.updateState("${files.size} Eintrag/Einträge in ${folder.name}")
    }
}
