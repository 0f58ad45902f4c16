/*
 * Shows the activity's current pairing code, hides the transfer progress with 0, then shows the
 * connected banner.
 */
package com.example.androidtransfer

internal class ClaimAdminCodeDisplayAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.codeText.text = "Code: ${activity.pairingCode}"
        activity.hideTransferProgress(0)
        activity.showConnectedBanner()
    }
}
