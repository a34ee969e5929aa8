/*
 * Fills its bounds with a pill-shaped rounded rectangle, painted by a horizontal two-color
 * gradient that slides sideways. Each bounds change rebuilds the gradient to span the width and
 * restarts the animation. start posts a runnable that shifts the shader, invalidates and reposts
 * itself until stop clears the handler.
 */
package com.ixtafen.colorbynumber

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler

class ShimmerDrawable: Drawable(), Animatable {
    private val paint: Paint = Paint()
    private val rect = RectF()
    private val handler = Handler()
    private var running = false

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFF0000.toInt()
    }

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        // A corner radius of half the height makes both short ends fully round.
        canvas.drawRoundRect(rect, bounds.height() / 2f, bounds.height() / 2f, paint)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun start() {
        // Clears any earlier loop so only one runnable keeps reposting.
        stop()
        running = true
        // Example: 176 px wide gives 2 px per post; MIRROR tiling keeps the shifted gradient
        // continuous.
        val step = bounds.width().toFloat() / 88
        val runnable = object : Runnable {
            val matrix = Matrix()
            override fun run() {
                matrix.postTranslate(step, 0f)
                // Needs the shader from onBoundsChange, so start must not run before bounds are
                // set.
                paint.shader.setLocalMatrix(matrix)
                invalidateSelf()
                handler.post(this)
            }
        }
        handler.post(runnable)
    }

    override fun stop() {
        // A null token removes every runnable and message posted on this handler.
        handler.removeCallbacksAndMessages(null)
        running = false
    }

    override fun isRunning(): Boolean {
        return running
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val startColor = Color.parseColor("#fd6751")
        val endColor = Color.parseColor("#f2bb26")
        paint.shader = LinearGradient(0f, 0f,
                bounds.width().toFloat(), 0f, intArrayOf(
                startColor, endColor
        ), null, Shader.TileMode.MIRROR)
        start()
    }
}
