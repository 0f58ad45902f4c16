package com.example.androidtransfer

import java.util.Comparator
import java.util.Locale

class LocalUploadFileDescriptionComparator : Comparator<MainActivity.LocalUploadFile> {
    /**
     * Case-insensitive by description; fixed locale keeps lowercasing independent of device
     * settings.
     */
    override fun compare(a: MainActivity.LocalUploadFile, b: MainActivity.LocalUploadFile): Int =
        compareValues(a.description.lowercase(Locale.GERMANY), b.description.lowercase(Locale.GERMANY))
}
