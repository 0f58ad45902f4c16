@file:JvmName("ApkCleanupKt")

package com.example.androidtransfer

internal const val APK_CLEANUP_PREFS = "android-transfer"

internal const val APK_CLEANUP_KEY = "pendingApkCleanupTargets"

internal const val APK_CLEANUP_DOWNLOAD_SUBDIR = "WeMenuTransfer"

/**
 * 5 minutes is 300,000 ms.
 */
internal const val APK_CLEANUP_DELAY_MS = 5 * 60 * 1000L

/**
 * 24 hours is 86,400,000 ms.
 */
internal const val APK_CLEANUP_MAX_RETRY_MS = 24 * 60 * 60 * 1000L

/**
 * Stray APKs older than 5 minutes are deleted.
 */
internal const val APK_CLEANUP_ORPHAN_MAX_AGE_MS = 5 * 60 * 1000L
