/*
 * Plays back the coloring of a picture as an animated, opaque Drawable. The first non-empty bounds
 * start a worker thread that rasterizes the vector outline, decodes and resizes the index image,
 * reads the colour configuration and builds a ColorFiller, then posts start() to the handler.
 * start() runs a self-reposting runnable that blends colorFiller.bitmap into fillBitmap a little
 * each frame, and draw() multiplies the outline and fill bitmaps onto the canvas. fillBitmap,
 * outlineBitmap, colorFiller, stepCount and pendingRegions are written by the worker and read by
 * the handler and draw(); stop() sets a flag that the posted start() checks, so a stop during
 * loading also prevents the animation.
 */
package com.ixtafen.nopaint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import com.pixplicity.sharp.Sharp
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.max

class ColoringDrawable(
    val context: Context,
    private val resourceProvider: ProviderBase,
    val startCallback: () -> Unit
) : Drawable(), Animatable {

    /**
     * True from start() until stop(); stop() only touches the lateinit colorFiller when this is
     * set, and start() is only posted after colorFiller is assigned.
     */
    private var running: Boolean = false
    private var stopped = false
    /**
     * Set after the first non-empty bounds change, so later bounds changes never reload the
     * picture or spawn another worker.
     */
    private var initialized = false
    /**
     * Integer division gives 33 ms per frame, about 30 frames per second.
     */
    private val frameDelay = 1000 / 30L
    /**
     * Bound to the looper of the constructing thread; the posted start(), the frame runnable and
     * stop()'s cancellation all go through it.
     */
    private val handler = Handler()
    private val paint = Paint().apply {
        // Multiply blending lets the dark outline lines stay dark over the colours, while white
        // areas of either bitmap leave the other unchanged.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
    }
    /**
     * Number of frames each advance() is blended over; stays 1 until loading sets it within 2..8.
     */
    private var stepCount = 1
    private var pendingRegions: Set<Int> = mutableSetOf()

    private var fillBitmap: Bitmap? = null
    private var outlineBitmap: Bitmap? = null
    private lateinit var colorFiller: ColorFiller
    private var matrix: Matrix? = null

    override fun draw(canvas: Canvas) {
        // The local copy keeps the null/recycled check and the draw on the same bitmap even if the
        // worker reassigns the field meanwhile.
        val renderedFill = fillBitmap
        if (renderedFill != null && !renderedFill.isRecycled) {
            // Only set when the bounds width exceeded maxSize; it scales the capped bitmaps back
            // up to the bounds.
            matrix?.let { canvas.concat(it) }
            // The loader assigns outlineBitmap before fillBitmap, so it is set whenever fillBitmap
            // is.
            canvas.drawBitmap(outlineBitmap!!, 0f, 0f, paint)
            canvas.drawBitmap(renderedFill, 0f, 0f, paint)
        } else {
            // Until loading has finished, a plain white square is shown.
            canvas.drawColor(Color.WHITE)
        }
    }

    override fun setAlpha(alpha: Int) = Unit

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    /**
     * Reported as opaque because both draw paths paint over white.
     */
    override fun getOpacity() = PixelFormat.OPAQUE

    override fun isRunning(): Boolean = running

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Returning before initialized is set means a later real size still triggers loading.
        if (bounds.isEmpty) return

        if (!initialized) {
            thread {
                runSafely {
                    var width = bounds.width()
                    // The picture is square and sized from the bounds width only; the bounds
                    // height is ignored.
                    var height = width
                    val maxSize = resourceProvider.maxSize
                    // For example, width 2000 and maxSize 1000 give a matrix scale of 2 with no
                    // offset, and all bitmaps are built at 1000 by 1000.
                    if (width > maxSize) {
                        matrix = Matrix()
                        computeFitMatrix(width, height, maxSize, maxSize)
                        height = maxSize
                        width = height
                    }
                    val sharp = resourceProvider.outlineStream.use {
                        Sharp.loadInputStream(it).drawable
                    }
                    sharp.setBounds(0, 0, width, height)
                    // A white background turns transparent areas of the outline white, which is
                    // neutral under the multiply paint.
                    val tempBitmap =
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                            eraseColor(Color.WHITE)
                            val canvasTemp = Canvas(this)
                            sharp.draw(canvasTemp)
                            // Detaches the bitmap from the temporary canvas once the outline is
                            // drawn into it.
                            canvasTemp.setBitmap(null)
                        }
                    outlineBitmap = tempBitmap
                    lateinit var indexBitmap: Bitmap
                    resourceProvider.indexStream.use { stream ->
                        decodeBitmap(context, stream)?.let { indexBitmap = it }
                        if (indexBitmap.width != width || indexBitmap.height != height) {
                            // Filtering is off, so scaling picks nearest pixels and never blends
                            // index values of neighbouring regions into new values.
                            indexBitmap = Bitmap.createScaledBitmap(indexBitmap, width, height, false)
                        }
                    }

                    val order = mutableListOf<Int>().apply {
                        addAll(resourceProvider.operateOrder)
                    }

                    fillBitmap = Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888
                    ).apply {
                        eraseColor(Color.WHITE)
                    }

                    val lookupColors = resourceProvider.colorMap
                    val (colors, pending) =
                        parseColorConfig(
                            resourceProvider.lookupStream,
                            lookupColors,
                            resourceProvider.isAutoFill
                        )

                    // Optional; when present it is scaled with filtering to the picture size,
                    // otherwise null is passed on to ColorFiller.
                    val image = resourceProvider.colorStream?.use {
                        BitmapFactory.decodeStream(it)!!.let { bitmap ->
                            if (bitmap.width == width && bitmap.height == height)
                                bitmap else
                                Bitmap.createScaledBitmap(bitmap, width, height, true)
                        }
                    }

                    colorFiller = ColorFiller(
                        context,
                        indexBitmap,
                        order,
                        colors,
                        image,
                        lookupColors
                    )
                    pendingRegions = pending

                    // For example, 10 regions gives ceil(10) = 10, clamped to 8; 60 regions gives
                    // 2; 200 regions gives 1, raised to 2.
                    stepCount =
                        ceil(100f / order.size).toInt().coerceIn(2, 8)
                    // startCallback runs on the worker thread. start() is posted to the handler
                    // created on the constructing thread, after any stop() made there meanwhile.
                    startCallback()
                    handler.post { if (!stopped) start() }
                }
            }
        }
        initialized = true
    }

    private fun computeFitMatrix(
        viewWidth: Int, viewHeight: Int,
        contentWidth: Int, contentHeight: Int
    ) {
        // Fits the content inside the view, keeping its aspect ratio and centring it; for a 300 by
        // 600 view and 100 by 100 content the scale is 3 with ty = 150.
        val scale = if (viewWidth / viewHeight.toFloat() <= contentWidth / contentHeight.toFloat()) {
            viewWidth / contentWidth.toFloat()
        } else {
            viewHeight / contentHeight.toFloat()
        }
        val tx = (viewWidth - contentWidth * scale) * 0.5f
        val ty = (viewHeight - contentHeight * scale) * 0.5f
        // Does nothing while matrix is null, so callers create the matrix first.
        matrix?.apply {
            reset()
            postScale(scale, scale)
            postTranslate(tx, ty)
        }
    }

    /**
     * fillBitmap must already be loaded, because the runnable's canvas is created over it when
     * start() posts it.
     */
    override fun start() {
        running = true
        handler.post(object : Runnable {
            private val canvas = Canvas(fillBitmap!!)
            private val paint = Paint()
            // Starting at stepCount makes the first run call advance() at once.
            private var frame = stepCount
            private var pausing = false
            private var clearPending = false

            override fun run() {
                var delay = 0L
                if (clearPending) {
                    clearPending = false
                    // Clearing also resets frame so the next run begins a fresh advance.
                    canvas.drawColor(Color.WHITE)
                    frame = stepCount
                }
                // Each advance() is blended in over stepCount frames. When it returns true,
                // pending regions are filled in, the last frame completes, and after a 1000 ms
                // hold the canvas is cleared to white and the cycle restarts.
                if (frame >= stepCount) {
                    frame = 0
                    if (pausing) {
                        pausing = false
                        clearPending = true
                        delay = 1000L
                    } else {
                        pausing = colorFiller.advance()
                        if (pausing && pendingRegions.isNotEmpty()) {
                            colorFiller.fill(pendingRegions)
                        }
                    }
                }
                frame++
                paint.alpha =
                    if (frame >= stepCount)
                        0xff
                    else
                        0xff / max(stepCount, 4)
                canvas.drawBitmap(colorFiller.bitmap, 0f, 0f, paint)
                invalidateSelf()
                // Reposts itself indefinitely; the extra 1000 ms only applies on the hold frame
                // before a clear.
                handler.postDelayed(this, frameDelay + delay)
            }
        })
    }

    override fun stop() {
        stopped = true
        if (running) {
            // Removes every pending message on this handler, including the frame runnable.
            handler.removeCallbacksAndMessages(null)
            colorFiller.clear()
            running = false
        }
    }
}
