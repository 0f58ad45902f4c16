/*
 * Wraps a primary comparator and breaks its ties by file name, so the primary result wins whenever
 * it is nonzero.
 */
package com.example.androidtransfer

import java.io.File
import java.util.Comparator
import java.util.Locale

private class LocalUploadNameOrder(
    private val primary: Comparator<File>
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val firstResult = primary.compare(a, b)
        return if (firstResult != 0) {
            firstResult
        } else {
            // Lowercasing with the German locale makes "A.txt" come before "b.txt", and "B.txt"
            // and "b.txt" tie.
            compareValues(a.name.lowercase(Locale.GERMANY), b.name.lowercase(Locale.GERMANY))
        }
    }
}
