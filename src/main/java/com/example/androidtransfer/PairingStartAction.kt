package com.example.androidtransfer

import kotlin.text.isBlank
import org.json.JSONObject

internal class PairingStartAction(
    private val deviceName: String,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        try {
            val result = activity.postJson("/api/device/pairing/start", JSONObject().put("deviceName", deviceName), null)
            activity.pairingCode = result.optString("code", "")
            // A missing code becomes an empty string; throwing here skips saving and the UI update
            // and shows this message instead.
            if (activity.pairingCode.isBlank()) throw RuntimeException("Server hat keinen Pairing-Code gesendet.")
            activity.saveString("pairingCode", activity.pairingCode)
            activity.ui(PairingCodeReadyAction(activity))
        } catch (e: Exception) {
            activity.showError(e.message ?: "Fehler beim Pairing")
        }
    }
}
