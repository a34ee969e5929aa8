package com.ixtafen.nopaint

import kotlin.math.hypot

/**
 * Width and height of the index image (or of the outline), in pixels.
 */
class IndexSize(val width: Float, val height: Float) {
    fun width() = width
    fun height() = height
    fun diagonal() = hypot(width, height)
}
