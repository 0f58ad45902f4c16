package com.example.androidtransfer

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
