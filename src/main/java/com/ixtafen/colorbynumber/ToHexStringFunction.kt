/*
 * Turns an Int into unpadded lowercase hex: 255 gives ff, and -1 gives -1.
 */
package com.ixtafen.colorbynumber

internal object ToHexStringFunction : (Int) -> String {
    override fun invoke(value: Int): String {
        return value.toString(16)
    }
}
