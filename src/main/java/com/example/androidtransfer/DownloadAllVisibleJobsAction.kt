/*
 * Queues every job in DownloadProgressStore first, then downloads them one by one, then schedules
 * a job reload.
 */
package com.example.androidtransfer

import org.json.JSONObject

internal class DownloadAllVisibleJobsAction(
    private val jobs: List<JSONObject>,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        jobs.forEach { job ->
            val jobId = job.getString("id")
            // A missing source_filename falls back to "datei.bin", and a missing file_size falls
            // back to 0.
            DownloadProgressStore.queue(jobId, job.optString("source_filename", "datei.bin"), job.optLong("file_size", 0))
        }
        jobs.forEach { activity.downloadJobInternal(it) }
        activity.ui(ReloadJobsAction(activity))
    }
}
