/*
 * Keeps a persisted list of APK locations to delete, each a content URI and/or an absolute file
 * path, and deletes them about five minutes after they are recorded. rememberAndSchedule first
 * stores the target in a JSON array in private SharedPreferences, then posts cleanup on the
 * caller's Handler. cleanup tries every stored target and keeps the ones it could not delete until
 * a day has passed since they were recorded. It then sweeps two app-owned directories for .apk
 * files older than five minutes, skipping the paths saved under the pending update and install
 * keys.
 */
package com.example.androidtransfer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.os.Handler
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal const val APK_CLEANUP_PREFS = "android-transfer"

internal const val APK_CLEANUP_KEY = "pendingApkCleanupTargets"

internal const val APK_CLEANUP_DOWNLOAD_SUBDIR = "WeMenuTransfer"

internal const val APK_CLEANUP_DELAY_MS = 5 * 60 * 1000L

internal const val APK_CLEANUP_MAX_RETRY_MS = 24 * 60 * 60 * 1000L

internal const val APK_CLEANUP_ORPHAN_MAX_AGE_MS = 5 * 60 * 1000L

internal object ApkCleanup {
    fun rememberAndSchedule(
        context: Context,
        handler: Handler,
        uri: Uri?,
        path: String?,
    ) {
        // The target is stored before the delayed run is posted, so the later cleanup pass finds
        // it.
        remember(context, uri, path)
        schedule(context, handler)
    }

    fun schedule(context: Context, handler: Handler) {
        val appContext = context.applicationContext
        // The application context is captured so the delayed runnable does not hold the caller's
        // context for five minutes.
        handler.postDelayed({ cleanup(appContext) }, APK_CLEANUP_DELAY_MS)
    }

    fun cleanup(context: Context) {
        val prefs = context.getSharedPreferences(APK_CLEANUP_PREFS, Context.MODE_PRIVATE)
        // A missing or unreadable entry yields an empty array, so the loop does nothing and "[]"
        // is written back.
        val existing = readTargets(prefs.getString(APK_CLEANUP_KEY, "[]").orEmpty())
        val remaining = JSONArray()
        val now = System.currentTimeMillis()
        for (index in 0 until existing.length()) {
            val target = existing.optJSONObject(index) ?: continue
            // A target without createdAt gets age 0, so it is never dropped by age. One recorded
            // 25 hours ago that still fails exceeds the 24-hour limit and is discarded.
            val age = now - target.optLong("createdAt", now)
            val deleted = deleteTarget(context, target)
            if (!deleted && age < APK_CLEANUP_MAX_RETRY_MS) {
                remaining.put(target)
            }
        }
        // The array is rebuilt from scratch, so entries that are not JSON objects are dropped as
        // well.
        prefs.edit().putString(APK_CLEANUP_KEY, remaining.toString()).apply()
        // Only files last modified before now minus five minutes are swept, which spares APKs
        // written moments ago.
        cleanupOldAppOwnedApks(context, now - APK_CLEANUP_ORPHAN_MAX_AGE_MS, pendingPaths(prefs))
    }

    private fun remember(context: Context, uri: Uri?, path: String?) {
        val uriText = uri?.toString().orEmpty()
        val pathText = absolutePathOrBlank(path)
        // Relative paths were blanked above, so a call with no URI and only a relative path
        // records nothing.
        if (uriText.isBlank() && pathText.isBlank()) return
        val prefs = context.getSharedPreferences(APK_CLEANUP_PREFS, Context.MODE_PRIVATE)
        val existing = readTargets(prefs.getString(APK_CLEANUP_KEY, "[]").orEmpty())
        val updated = JSONArray()
        var duplicate = false
        for (index in 0 until existing.length()) {
            val target = existing.optJSONObject(index) ?: continue
            // A duplicate keeps the existing entry and its original createdAt, so re-remembering a
            // target does not extend its retry window.
            if (target.optString("uri") == uriText && target.optString("path") == pathText) {
                duplicate = true
            }
            updated.put(target)
        }
        if (!duplicate) {
            updated.put(
                JSONObject()
                    .put("uri", uriText)
                    .put("path", pathText)
                    .put("createdAt", System.currentTimeMillis()),
            )
        }
        prefs.edit().putString(APK_CLEANUP_KEY, updated.toString()).apply()
    }

    /**
     * Malformed stored JSON is treated as an empty list and is overwritten on the next save.
     */
    private fun readTargets(raw: String): JSONArray = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())

    // A target is done once something was deleted or nothing is left that still needs deleting.
    private fun deleteTarget(context: Context, target: JSONObject): Boolean {
        val uriText = target.optString("uri", "")
        val pathText = target.optString("path", "")
        var deletedAny = false
        var attemptedAny = false
        if (uriText.isNotBlank()) {
            val deleteResult = runCatching { context.contentResolver.delete(Uri.parse(uriText), null, null) }
            // A URI delete that throws counts as attempted. A delete that returns a row count,
            // even zero, does not.
            attemptedAny = deleteResult.isFailure
            deletedAny = deletedAny || deleteResult.getOrDefault(0) > 0
        }
        if (pathText.isNotBlank()) {
            val file = File(pathText)
            // A path that no longer exists is not counted as attempted, so it does not keep the
            // target pending.
            if (file.exists()) {
                attemptedAny = true
                // An existing directory at the path counts as attempted but is never deleted.
                deletedAny = deletedAny || (file.isFile && file.delete())
            }
        }
        return deletedAny || !attemptedAny
    }

    private fun cleanupOldAppOwnedApks(context: Context, olderThan: Long, skipPaths: Set<String>) {
        // getExternalFilesDir can return null, in which case only the cache "updates" folder is
        // swept.
        val directories = listOfNotNull(
            File(context.cacheDir, "updates"),
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?.let { File(it, APK_CLEANUP_DOWNLOAD_SUBDIR) },
        )
        directories.forEach { deleteOldApks(it, olderThan, skipPaths) }
    }

    private fun deleteOldApks(directory: File, olderThan: Long, skipPaths: Set<String>) {
        // A missing directory makes listFiles return null, and any exception becomes an empty
        // list.
        runCatching { directory.listFiles()?.toList().orEmpty() }
            .getOrDefault(emptyList())
            .forEach { file ->
                if (
                    file.isFile &&
                    file.absolutePath !in skipPaths &&
                    file.name.lowercase(Locale.US).endsWith(".apk") &&
                    file.lastModified() > 0L &&
                    file.lastModified() < olderThan
                ) {
                    // Failed deletions are ignored here and are not added to the retry list.
                    runCatching { file.delete() }
                }
            }
    }

    private fun absolutePathOrBlank(path: String?): String {
        if (path.isNullOrBlank()) return ""
        val file = File(path)
        // Paths are kept only when absolute so they compare equal with File.absolutePath in the
        // sweep.
        return if (file.isAbsolute) file.absolutePath else ""
    }

    private fun pendingPaths(prefs: SharedPreferences): Set<String> = listOf(
        prefs.getString("pendingUpdateApkPath", "").orEmpty(),
        prefs.getString("pendingInstallApkPath", "").orEmpty(),
    ).map(::absolutePathOrBlank)
        .filter { it.isNotBlank() }
        .toSet()
}
