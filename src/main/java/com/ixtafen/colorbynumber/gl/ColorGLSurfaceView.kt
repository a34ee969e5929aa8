/*
 * Shows a color-by-number picture through an OpenGL ES 2.0 renderer and turns touch gestures into
 * pan, zoom and tap-to-fill. Touches go to a GestureTransformer, which reports its matrix back
 * through onMatrixChanged. The view keeps that matrix and its inverse, turns the scale and
 * translation into model translations, and queues them to the GL thread. A single tap is mapped
 * through the inverse into index-bitmap pixels, the pixel's color is read, and animateFill grows a
 * fill circle before the renderer fills that color. Taps and matrix updates have no effect until
 * setBitmaps has run.
 */
package com.ixtafen.colorbynumber.gl

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewTreeObserver
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import com.ixtafen.colorbynumber.AppUtil
import com.ixtafen.nopaint.GestureTransformer
import java.util.Arrays

class ColorGLSurfaceView : GLSurfaceView, GestureTransformer.OnMatrixChangedListener {

    private val matrix = Matrix()
    /**
     * Maps screen points back to bitmap pixels; it is refreshed on every matrix change, even
     * before ready.
     */
    private val inverseMatrix = Matrix()
    /**
     * Negative means no base scale has been captured yet; the first matrix after ready sets it.
     */
    private var baseScaleX = -1f
    /**
     * Holds values[5], the matrix's Y translation (Matrix.MTRANS_Y), not a scale.
     */
    private var baseScaleY = 0f
    private var bitmapWidth = 1f
    private lateinit var indexBitmap: Bitmap

    /**
     * Lazy, so it reads indexBitmap on the first tap; a tap before setBitmaps throws on the
     * lateinit field.
     */
    private val bound by lazy {
        RectF(0f, 0f, indexBitmap.width - 1f, indexBitmap.height - 1f)
    }
    private val renderer: ColorRenderer
    private val touchHandler = GestureTransformer(context, this, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val interest = floatArrayOf(e.x, e.y)
            inverseMatrix.mapPoints(interest)

            // RectF.contains excludes the right and bottom edges, so with a width of 500 x stays
            // below 499 and getPixel gets column 498 at most.
            val contains = bound.contains(interest[0], interest[1]);
            if (contains) {
                val color = indexBitmap.getPixel(interest[0].toInt(), interest[1].toInt())
                animateFill(interest, color)
            }
            AppUtil.logVerbose("contains: $contains, ${Arrays.toString(interest)}")
            return true
        }
    });

    private var ready = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        // Create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2)
        // RGBA at 8 bits each, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)

        // Set the Renderer for drawing on the GLSurfaceView
        renderer = ColorRenderer(context)
        // GLSurfaceView requires the context version and config chooser to be set before
        // setRenderer.
        setRenderer(renderer)

        setOnTouchListener { _, event ->

            touchHandler.onTouchEvent(event)
            // Finger lift clears the renderer's dirty flag and forces a redraw.
            if (event.action == MotionEvent.ACTION_UP) {
                renderer.transformDirty = false
                requestRender()
            }
            // tell the system that we handled the event and no further processing is required
            true
        }

        viewTreeObserver.let { vto ->
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs once after the first layout, when the real view size is known, then
                    // unregisters itself.
                    touchHandler.setSize(width, height, 1440, 1440)

                    // A dead observer throws on removal, so the view's current observer is used
                    // instead.
                    if (vto.isAlive) {
                        vto.removeGlobalOnLayoutListener(this)
                    } else {
                        viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                }
            })
        }
    }

    override fun onMatrixChanged(m: Matrix, significant: Boolean) {
        matrix.set(m)
        matrix.invert(inverseMatrix)

        // Before ready the renderer has nothing to draw, so only the matrices above are kept.
        if (!ready) return
        val values = FloatArray(9)
        m.getValues(values)

        // Makes the scale passed to the renderer 1 for the first matrix seen after ready.
        if (baseScaleX < 0) {
            baseScaleX = values[0]
            baseScaleY = values[5] * 1.0000001f // 确保一定大于
        }

        val aspectRatio = height.toFloat() / width

        val scale = values[0] / baseScaleX
        renderer.scale = scale
        // Example: width 1000, values[2] 0, scale 2 gives (0 + 2 - 1) / 2 = 0.5. At scale 1 with no
        // pan it gives 0.
        val translationX = (2 * (values[2] / width) + scale - 1) / scale;
        // Example: width 1000, height 2000 (aspect 2), scale 2, no vertical pan gives (0 + 1 - 2)
        // / 2 = -0.5.
        val translationY = (2 * ((baseScaleY - values[5]) / height * aspectRatio) + 1 - scale) / scale
        // Queued, so the GL thread never draws a matrix the UI thread is half way through.
        queueEvent { renderer.updateMatrices(translationX, translationY) }
        requestRender()
    }


    fun animateFill(interest: FloatArray, color: Int) {
        // Both axes are divided by the bitmap width: with a width of 500, the point (250, 100)
        // becomes (0.5, 0.2).
        val fillLoc = floatArrayOf(
            mapRange(interest[0], 0f, bitmapWidth, 0f, 1f),
            mapRange(interest[1], 0f, bitmapWidth, 0f, 1f)
        )
        renderer.fillCenter = fillLoc
        renderer.fillColor = colorToRgba(color)

        AppUtil.logVerbose("animateFill ${renderer.scale}")

        // Animates renderer.fillRadius from 0.024 to 0.5 over 300 ms, rendering each step.
        val anim = ObjectAnimator.ofFloat(0.024f, 0.5f).setDuration(300)
        anim.interpolator = FastOutLinearInInterpolator()
        anim.addUpdateListener {
            renderer.fillRadius = it.animatedValue as Float
            requestRender()
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The final fill runs on the GL thread, after the circle animation has finished.
                queueEvent {
                    renderer.fill(color)
                    requestRender()
                }
            }
        })
        // Set before start so the first animation frame already sees it.
        renderer.transformDirty = true
        anim.start()
    }

    fun setBitmaps(indexBitmap: Bitmap, coverBitmap: Bitmap, colorBitmap: Bitmap) {
        // Set at once on the UI thread so taps can read pixels before the GL thread catches up.
        this.indexBitmap = indexBitmap
        bitmapWidth = indexBitmap.width.toFloat()
        queueEvent {
            renderer.setBitmaps(indexBitmap, coverBitmap, colorBitmap)
            ready = true
            requestRender()
        }
    }

}
