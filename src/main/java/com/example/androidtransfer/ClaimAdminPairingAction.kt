/*
 * Claims a pairing code with the server and keeps the device credentials it returns. The code,
 * device name and app version and package details are posted as JSON. The trimmed deviceId and
 * deviceToken from the reply are saved together with the code, then a heartbeat is sent, syncing
 * is started and the code display is handed to activity.ui. Any exception along the way ends in
 * showError instead.
 */
package com.example.androidtransfer

import org.json.JSONObject

internal class ClaimAdminPairingAction(
    private val code: String,
    private val deviceName: String,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        try {
            val body = JSONObject()
                .put("code", code)
                .put("deviceName", deviceName)
                .put("appVersionCode", activity.currentAppVersionCode())
                .put("appVersionName", activity.currentAppVersionName())
                .put("appPackageName", activity.packageName)
            val res = activity.postJson("/api/device/pairing/claim", body, null)
            activity.deviceId = res.getString("deviceId").trim()
            activity.deviceToken = res.getString("deviceToken").trim()
            // Blank values stop the flow before anything is saved or the heartbeat runs, and the
            // catch shows this message.
            if (activity.deviceId.isBlank() || activity.deviceToken.isBlank()) {
                throw RuntimeException("Server hat leere Geräte-ID oder leeren Geräte-Token gesendet.")
            }
            activity.pairingCode = code
            activity.saveString("deviceId", activity.deviceId)
            activity.saveString("deviceToken", activity.deviceToken)
            activity.saveString("pairingCode", activity.pairingCode)
            activity.heartbeat()
            activity.startSyncServiceIfPaired()
            // The display step comes only after the credentials are saved and sync is started.
            activity.ui(ClaimAdminCodeDisplayAction(activity))
        } catch (e: Exception) {
            activity.showError(e.message ?: "Admin-Code konnte nicht verbunden werden")
        }
    }
}
