/*
 * Shifts off the low byte, unsigned, then writes hex: 0xFF8800FF gives ff8800.
 */
package com.ixtafen.colorbynumber

internal object ToHexTrimmedFunction : (Int) -> String {
    override fun invoke(value: Int): String {
        return (value ushr 8).toString(16)
    }
}
