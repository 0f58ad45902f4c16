/*
 * Shows and logs the same message, which contains the number of entries in the sent Android file
 * list.
 */
package com.example.androidtransfer

internal class SnapshotSentAction(
    private val activity: MainActivity,
    private val count: Int
) : () -> Unit {
    override fun invoke() {
        activity.updateState("Android-Dateiliste gesendet: $count Einträge")
        activity.appendLog("Android-Dateiliste gesendet: $count Einträge")
    }
}
