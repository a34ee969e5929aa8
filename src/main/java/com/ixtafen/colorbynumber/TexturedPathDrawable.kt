/*
 * Draws a textured fill inside an outline, plus black strokes for every outline. The outlines come
 * from the asset file paths.txt, one path per line parsed by Sharp. The first path clips a
 * full-canvas paint whose shader repeats the texture bitmap and whose color filter multiplies it
 * by a tint. Everything is drawn through a matrix that a GestureTransformer, created on each
 * bounds change, writes through its listener. setTexture and setTextureColor swap the shader or
 * filter and request a redraw.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.ixtafen.nopaint.GestureTransformer
import com.pixplicity.sharp.Sharp

class TexturedPathDrawable(private val context: Context, texture: Bitmap, color: Int):Drawable() {

    private val texturePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        // MULTIPLY tints the texture: white texels take the given color and black texels stay
        // black.
        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = Color.BLACK
        // The width is in the path's own units, so the stroke scales with the matrix.
        strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND
    }

    private val paths = ArrayList<Path>()

    private val matrix = Matrix()

    /**
     * draw reads paths[0], so the asset must contain at least one line.
     */
    init {
        context.assets.open("paths.txt").use {
            val buffer = it.bufferedReader()
            buffer.lineSequence().forEach { line ->
                paths.add(Sharp.loadPath(line))
            }
        }
    }

    fun setTexture(texture: Bitmap) {
        texturePaint.shader = BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        invalidateSelf()
    }

    fun setTextureColor(color: Int) {
        texturePaint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // Concatenated before the inner save, so the transform covers both fill and outlines; the
        // inner restore only undoes the clip, the outer one the transform.
        canvas.save()
        canvas.concat(matrix)
        canvas.save()
        // Clipping to the first path restricts drawPaint's full-canvas fill to that outline.
        canvas.clipPath(paths[0])
        canvas.drawPaint(texturePaint)
        canvas.restore()

        paths.forEach {
            // Outlines are stroked after the fill, so they stay on top of the texture.
            canvas.drawPath(it, strokePaint)
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(filter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // Only the area inside the outlines is painted, so the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        GestureTransformer(context, object : GestureTransformer.OnMatrixChangedListener {
            override fun onMatrixChanged(matrix: Matrix, animate: Boolean) {
                // The transformer's matrix is copied, so later changes to its instance do not
                // alter the one draw uses.
                this@TexturedPathDrawable.matrix.set(matrix)
            }
        }).setSize(bounds.width(), bounds.height(), 586, 349)
    }
}
