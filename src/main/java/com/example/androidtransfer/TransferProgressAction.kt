/*
 * Callback that hands one progress update (key, name, direction, percent, text) unchanged to
 * MainActivity.showTransferProgress when run.
 */
package com.example.androidtransfer

internal class TransferProgressAction(
    private val activity: MainActivity,
    private val progressKey: String,
    private val name: String,
    private val direction: String,
    private val percent: Int,
    private val text: String
) : () -> Unit {
    override fun invoke() { activity.showTransferProgress(progressKey, name, direction, percent, text) }
}
