/*
 * Sorts directories ahead of files, and two directories or two files count as equal.
 */
package com.example.androidtransfer

import java.io.File
import java.util.Comparator

private class RemoteEntryDirectoryOrder : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(!a.isDirectory, !b.isDirectory)
}
