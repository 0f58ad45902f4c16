/*
 * Shows a dialog that lists every transfer in DownloadProgressStore with its name, status line and
 * a colored progress bar. start subscribes to the store and begins a one-second refresh loop; both
 * post to a main-looper handler, so render runs on the main thread. render builds the dialog
 * lazily, fully rebuilds the rows from a fresh snapshot each time, and closes everything once the
 * store is empty. Dismissing the dialog hides it until a transfer with a new id appears. stop
 * cancels the subscription, the pending posts and the dialog.
 */
package com.example.androidtransfer

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/** Live-Fortschrittsdialog für empfangene Dateien. */
internal class DownloadProgressDialog(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null
    private var rows: LinearLayout? = null
    private var scroll: ScrollView? = null
    /**
     * Holds ids of transfers that were visible when the user dismissed the dialog.
     */
    private val dismissedIds = linkedSetOf<String>()
    private var observing = false

    /**
     * Store notifications are re-posted onto the main handler, and the observing check drops posts
     * that arrive after stop.
     */
    private val listener: () -> Unit = { handler.post { if (observing) render() } }
    private val refresh = object : Runnable {
        override fun run() {
            if (!observing) return
            render(); handler.postDelayed(this, 1_000)
        }
    }

    fun start() {
        // The guard prevents a second subscription and a second refresh loop.
        if (observing) return
        observing = true
        DownloadProgressStore.subscribe(listener)
        handler.post(refresh)
    }

    fun stop() {
        observing = false
        DownloadProgressStore.unsubscribe(listener)
        // This clears both the refresh runnable and any queued listener posts.
        handler.removeCallbacksAndMessages(null)
        // The dismiss listener is removed first so that closing from stop does not mark the
        // current transfers as dismissed.
        dialog?.setOnDismissListener(null); dialog?.dismiss(); dialog = null
        rows = null; scroll = null
    }

    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    private fun render() {
        // Rendering is skipped while the activity is finishing or destroyed, because building or
        // showing a dialog needs a live window.
        if (activity.isFinishing || activity.isDestroyed) return
        val tasks = DownloadProgressStore.snapshot()
        if (tasks.isEmpty()) {
            // Clearing the dismissed set when the store is empty lets the next transfer open the
            // dialog again.
            dismissedIds.clear(); dialog?.dismiss(); dialog = null; rows = null; scroll = null; return
        }
        // Ids of transfers that have left the store are pruned, so the set only ever holds current
        // ids.
        dismissedIds.retainAll(tasks.map { it.id }.toSet())
        // Stay hidden while only transfers the user already dismissed are present.
        if (dialog == null && tasks.all { it.id in dismissedIds }) return
        if (dialog == null) {
            rows = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(8), dp(24), dp(12))
            }
            scroll = ScrollView(activity).apply { addView(rows) }
            dialog = AlertDialog.Builder(activity)
                .setTitle("Dateien werden empfangen")
                .setView(scroll)
                .setNegativeButton("Ausblenden") { _, _ -> }
                .create().apply {
                    setOnDismissListener {
                        // Every transfer present at dismissal is marked, so the check above keeps
                        // the dialog hidden until a new id arrives.
                        dismissedIds += DownloadProgressStore.snapshot().map { it.id }
                        dialog = null; rows = null; scroll = null
                    }
                    show()
                    window?.let { window ->
                        window.setGravity(android.view.Gravity.CENTER)
                        // The width is the smaller of 700 dp and 90% of the screen. On a 1080 px
                        // screen at density 3, dp(700) is 2100, so the width is 972 px.
                        window.setLayout(
                            minOf(dp(700), (activity.resources.displayMetrics.widthPixels * 0.9).toInt()),
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                    }
                }
        }
        scroll?.let { scrollView ->
            val height = minOf(
                dp(116 * tasks.size),
                (activity.resources.displayMetrics.heightPixels * 0.58).toInt(),
            )
            if (scrollView.layoutParams.height != height) {
                scrollView.layoutParams.height = height
                // Reassigning the same params object makes the view request a new layout with the
                // changed height.
                scrollView.layoutParams = scrollView.layoutParams
            }
        }
        dialog?.setTitle("Dateiempfang (${tasks.size})")
        rows?.removeAllViews()
        for (item in tasks) {
            val rowColor =
                when (item.status) {
                    "completed" -> Color.rgb(22, 130, 72)
                    "failed" -> Color.rgb(185, 28, 28)
                    else -> Color.rgb(29, 78, 216)
                }
            rows?.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, dp(8), 0, dp(12))
                    addView(
                        TextView(activity).apply {
                            text = item.name; textSize = 19f; typeface = Typeface.DEFAULT_BOLD
                            setTextColor(Color.rgb(23, 42, 69)); maxLines = 2
                        },
                    )
                    addView(
                        TextView(activity).apply {
                            text =
                                when (item.status) {
                                    "completed" -> "Fertig · ${size(item.total)}"
                                    "failed" -> "Fehler: ${item.error}"
                                    "waiting" -> "Wartet auf Download · ${size(item.total)}"
                                    else -> "Wird heruntergeladen · ${item.percent}% · " +
                                        "${size(item.done)} / ${size(item.total)}"
                                }
                            textSize = 16f; setTextColor(rowColor); maxLines = 3
                        },
                    )
                    addView(
                        ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                            max = 100; progress = item.percent
                            // A waiting transfer gets an indeterminate bar, because no percentage
                            // is meaningful yet.
                            isIndeterminate = item.status == "waiting"
                            progressTintList = ColorStateList.valueOf(rowColor)
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)),
                    )
                },
            )
        }
    }

    companion object {
        /**
         * Sizes of 1 MiB and up use German decimals, so 2,621,440 bytes shows "2,5 MB". Smaller
         * values round up to KB, so 1500 bytes shows "2 KB", and zero or negative values show "0
         * KB".
         */
        fun size(bytes: Long) =
            if (bytes >= 1_048_576) String.format(Locale.GERMANY, "%.1f MB", bytes / 1_048_576.0)
            else ("${(maxOf(bytes, 0) + 1023) / 1024} KB")
    }
}
