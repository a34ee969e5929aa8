package com.ixtafen.nopaint

import android.graphics.Rect

/**
 * @param x the x-coordinate of the number where the user will tap
 * @param y the y-coordinate of the number where the user will tap
 * @param radius the valid radius around (x, y) that is considered
 *  a tap on this number
 * @param color the color of the number on the outline; white when completed
 * @param fill assign when loading save files, optional when counting completion
 */
data class LookupInfo(
    val x: Float,
    val y: Float,
    val radius: Float,
    var color: Int,
    val number: Int,
    val bound: Rect,
    var fill: Boolean = false
)
