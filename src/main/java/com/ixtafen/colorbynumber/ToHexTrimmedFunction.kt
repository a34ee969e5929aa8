package com.ixtafen.colorbynumber

/**
 * Drops the last two hex digits, e.g. 0x123456ff gives "123456".
 */
internal object ToHexTrimmedFunction : (Int) -> String {
    override fun invoke(p: Int): String {
        return (p ushr 8).toString(16)
    }
}
