/*
 * Chains a primary comparator with a name tie-break, and only a zero primary result reaches the
 * name comparison.
 */
package com.example.androidtransfer

import java.io.File
import java.util.Comparator
import java.util.Locale

private class RemoteEntryNameOrder(
    private val primary: Comparator<File>
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val firstResult = primary.compare(a, b)
        return if (firstResult != 0) {
            firstResult
        } else {
            // Names are compared after German-locale lowercasing, so "Docs" and "docs" tie and
            // "apk" precedes "Bilder".
            compareValues(a.name.lowercase(Locale.GERMANY), b.name.lowercase(Locale.GERMANY))
        }
    }
}
