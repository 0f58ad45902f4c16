/*
 * Opens the parent folder when it is non-null and exists. Otherwise it reloads the local upload
 * file list.
 */
package com.example.androidtransfer

import java.io.File

internal class ParentFolderAction(
    private val parent: File?,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        if (parent != null && parent.exists()) activity.openLocalFolder(parent) else activity.loadLocalUploadFiles()
    }
}
