/*
 * Draws a rounded rectangle in one color, inset from its bounds by dimension resources, over a
 * slightly smaller translucent copy that casts a same-colored shadow. The corner radius and the
 * shadow size scale with the bound height.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class BannerBackgroundDrawable(private val context: Context, color: Int) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
    }
    private val shadowPaint = Paint(fillPaint).apply {
        alpha = 120
    }
    private val rect = RectF()
    private val insetHorizontal = context.resources.getDimension(R.dimen.banner_theme_bg_inset_horizontal)
    private val insetTop = context.resources.getDimension(R.dimen.banner_theme_bg_inset_top)
    private val insetBottom = context.resources.getDimension(R.dimen.banner_theme_bg_inset_bottom)

    /**
     * Alpha and color filter requests are ignored; getOpacity always reports translucent.
     */
    override fun setAlpha(alpha: Int) { }

    override fun setColorFilter(colorFilter: ColorFilter?) { }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        rect.inset(insetHorizontal, 0f)
        // Top is set to insetTop itself rather than offset from bounds.top.
        rect.top = insetTop
        rect.bottom -= insetBottom

        // For a height of 100: dy is 2, radius 4 and the corner radius 8. The shadow rect shrinks
        // by about 2.67 horizontally and 1.33 vertically. It is then restored before the fill is
        // drawn over it, so only the downward shadow shows.
        val shadowDy = bounds.height() * 0.02f
        val shadowRadius = shadowDy * 2
        shadowPaint.setShadowLayer(shadowRadius, 0f, shadowDy, fillPaint.color)

        val inset = bounds.height() * 0.08f
        val inset3 = inset / 3f
        rect.inset(inset3, inset3 / 2f)
        canvas.drawRoundRect(rect, inset, inset, shadowPaint)
        rect.inset(-inset3, -inset3 / 2f)
        canvas.drawRoundRect(rect, inset, inset, fillPaint)
    }
}
