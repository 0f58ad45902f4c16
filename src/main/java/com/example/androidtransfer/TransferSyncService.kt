package com.example.androidtransfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread

private const val SERVICE_CHANNEL_ID = "wemenu_transfer_sync"

/**
 * Same values as MainActivity's private constants; changing one file leaves the other unchanged.
 */
private const val DEFAULT_DOWNLOAD_SUBDIR = "AppTransfer"

private const val SERVICE_NOTIFICATION_ID = 4317

private const val SERVICE_INTERVAL_MS = 15_000L

private const val SERVICE_REMOTE_FILE_MAX_ENTRIES = 1_200

private const val SERVICE_REMOTE_FILE_MAX_CHILDREN_PER_FOLDER = 250

private const val SERVICE_REMOTE_FILE_MAX_DEPTH = 5

/**
 * Keeps the device in touch with the PC while the screen is closed: heartbeat, the file list when
 * the server asks for it, and the pending transfer jobs.
 */
class TransferSyncService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val tick = object : Runnable {
        override fun run() {
            thread { syncOnce() }
            handler.postDelayed(this, SERVICE_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(SERVICE_CHANNEL_ID, "Dateiübertragung", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            Notification.Builder(this, SERVICE_CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_wemenu_transfer)
            .setContentTitle("Android Transfer")
            .setContentText("Verbindung zum PC aktiv")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(SERVICE_NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!running) {
            running = true
            handler.post(tick)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun syncOnce() {
        val prefs = getSharedPreferences(APK_CLEANUP_PREFS, MODE_PRIVATE)
        val deviceId = prefs.getString("deviceId", "").orEmpty()
        val token = prefs.getString("deviceToken", "").orEmpty()
        if (deviceId.isBlank() || token.isBlank()) {
            handler.post { stopSelf() }
            return
        }
        val server = serverUrl(prefs)
        try {
            sendHeartbeat(this, server, deviceId, token) {
                @Suppress("DEPRECATION")
                listDeviceFiles(
                    android.os.Environment.getExternalStorageDirectory(),
                    SERVICE_REMOTE_FILE_MAX_ENTRIES,
                    SERVICE_REMOTE_FILE_MAX_CHILDREN_PER_FOLDER,
                    SERVICE_REMOTE_FILE_MAX_DEPTH,
                )
            }
            for (job in fetchJobs(server, deviceId, token)) {
                // A failed job stays failed in DownloadProgressStore and is tried again next round.
                runCatching { downloadTransferJob(server, token, job, publicDownloadFolder(DEFAULT_DOWNLOAD_SUBDIR)) { _, _ -> } }
            }
        } catch (e: Exception) {
            Log.w("TransferSyncService", "Abgleich fehlgeschlagen: ${e.message}")
        }
    }
}
