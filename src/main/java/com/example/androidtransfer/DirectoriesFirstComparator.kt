package com.example.androidtransfer

import java.io.File
import java.util.Comparator

class DirectoriesFirstComparator : Comparator<File> {
    /**
     * false sorts before true, so negated directories come first.
     */
    override fun compare(a: File, b: File): Int = compareValues(!a.isDirectory, !b.isDirectory)
}
