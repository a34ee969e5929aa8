/*
 * Paints a circle centered in its bounds and filled with the given bitmap, tiled in both
 * directions and multiplied by a light gray so the texture shows slightly darker.
 */
package com.ixtafen.colorbynumber

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.graphics.drawable.Drawable

class CircleTextureDrawable(bm: Bitmap) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        colorFilter = PorterDuffColorFilter(Color.parseColor("#D8D8D8"), PorterDuff.Mode.MULTIPLY)
    }
    override fun setAlpha(alpha: Int) { }

    override fun setColorFilter(colorFilter: ColorFilter?) { }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        // The radius comes from the width alone, so wider-than-tall bounds overflow vertically.
        canvas.drawCircle(bounds.centerX().toFloat(), bounds.centerY().toFloat(), bounds.width() / 2f, paint)
    }
}
