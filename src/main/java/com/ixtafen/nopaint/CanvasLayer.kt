/*
 * Defines a layer driven by a 0-to-1 progress value, with optional background and foreground
 * drawing.
 */
package com.ixtafen.nopaint

import android.graphics.Canvas
import androidx.annotation.FloatRange

interface CanvasLayer {
    fun setProgress(@FloatRange(from = 0.0, to = 1.0) progress: Float)
    fun drawBackground(canvas: Canvas) {

    }
    fun drawForeground(canvas: Canvas) {

    }

}
