package com.example.androidtransfer

internal class PairingCodeReadyAction(
    private val activity: MainActivity
) : () -> Unit {
    /**
     * Posted through activity.ui once a non-blank code has been stored.
     */
    override fun invoke() {
        activity.codeText.text = "Code: ${activity.pairingCode}"
        activity.hideTransferProgress(0L)
        activity.updateState("Pairing-Code ist bereit")
    }
}
