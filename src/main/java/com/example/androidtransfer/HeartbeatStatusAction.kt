package com.example.androidtransfer

internal class HeartbeatStatusAction(
    private val activity: MainActivity,
    private val handled: Int
) : () -> Unit {
    override fun invoke() {
        // handled > 0 reports updated Android files; zero or less shows plain heartbeat.
        activity.updateState(
            if (handled > 0) {
                "Online / Android-Dateien aktualisiert: " + activity.timeNow()
            } else {
                "Online / Heartbeat: " + activity.timeNow()
            }
        )
    }
}
