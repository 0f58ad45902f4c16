package com.example.androidtransfer

import java.io.File
import java.util.Comparator
import java.util.Locale

class ThenByNameComparator(
    private val thenBy: Comparator<File>
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        var result = thenBy.compare(a, b)

        // Names only break ties left by thenBy; a fixed locale keeps lowercasing independent of
        // device settings.
        if (result == 0) {
            result = compareValues(a.name.lowercase(Locale.GERMANY), b.name.lowercase(Locale.GERMANY))
        }
        return result
    }
}
