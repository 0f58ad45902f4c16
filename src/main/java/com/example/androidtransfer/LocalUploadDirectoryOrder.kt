/*
 * Orders directories before files, and entries of the same kind compare equal.
 */
package com.example.androidtransfer

import java.io.File
import java.util.Comparator

private class LocalUploadDirectoryOrder : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(!a.isDirectory, !b.isDirectory)
}
