package com.ixtafen.colorbynumber

/**
 * Lowercase hex with no padding, e.g. 255 gives "ff".
 */
internal object ToHexStringFunction : (Int) -> String {
    override fun invoke(p1: Int): String {
        return p1.toString(16)
    }
}
