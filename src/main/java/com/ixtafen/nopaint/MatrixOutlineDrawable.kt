package com.ixtafen.nopaint

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Draws the outline drawable at its own size through [matrix], which brings outline coordinates
 * into index coordinates; its intrinsic size is the outline's mapped by the matrix.
 */
class MatrixOutlineDrawable(private val outline: Drawable, private val matrix: Matrix) : Drawable() {

    private val mapped = RectF(0f, 0f, outline.intrinsicWidth.toFloat(), outline.intrinsicHeight.toFloat())

    init {
        outline.setBounds(0, 0, outline.intrinsicWidth, outline.intrinsicHeight)
        matrix.mapRect(mapped)
    }

    override fun draw(canvas: Canvas) {
        val count = canvas.save()
        canvas.concat(matrix)
        outline.draw(canvas)
        canvas.restoreToCount(count)
    }

    override fun getIntrinsicWidth() = mapped.width().toInt()

    override fun getIntrinsicHeight() = mapped.height().toInt()

    override fun setAlpha(alpha: Int) {
        outline.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        outline.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity() = outline.opacity
}
