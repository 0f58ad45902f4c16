/*
 * Formats one byte as two lowercase hex digits, so 10 becomes "0a".
 */
package com.example.androidtransfer

internal object Sha256HexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
