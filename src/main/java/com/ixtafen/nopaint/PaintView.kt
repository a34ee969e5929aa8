/*
 * PaintView hosts the inflated ColorView with its text and outline overlays, and most of its
 * public methods forward straight to that view. load runs on a worker thread and does the setup.
 * It parses a comma-separated lookup table into regions, applies colour remaps and the saved fill
 * order, decodes the bitmaps, builds a ColorFiller, then posts the final setup to the main thread.
 * Disposal is tied to the lifecycle's ON_DESTROY event. After setup it releases the ColorView;
 * before setup it only raises a flag, which load checks at three points so it can recycle what it
 * has built.
 */
package com.ixtafen.nopaint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.FloatRange
import androidx.annotation.WorkerThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.ixtafen.colorbynumber.R
import com.pixplicity.sharp.Sharp
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class PaintView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), LifecycleObserver {
    /**
     * Region data keyed by the lookup's first column, parsed as hex with two zero digits appended.
     * load fills it, and the same map is handed to the ColorFiller.
     */
    private val regions = mutableMapOf<Int, LookupInfo>()

    /**
     * Written by the posted setup on the main thread and read by dispose, so it is volatile.
     */
    @Volatile
    var inited = false
    private lateinit var colorView: ColorView
    /**
     * Set only when dispose runs before setup has finished.
     */
    private val disposed = AtomicBoolean(false)
    /**
     * Set only by load; reading it earlier throws.
     */
    lateinit var defaultColors: List<Int>

    init {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)
        emptyList<Int>()
        inflate(context, R.layout.paint_view, this)
    }

    fun setListener(listener: GestureTransformer.OnMatrixChangedListener) {
        colorView.addMatrixListener(listener)
    }

    fun fillRegionsOf(color: Int) {
        colorView.fillRegionsOf(color)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun dispose() {
        // Once setup has run, the ColorView owns the filler and bitmaps, so releasing it is
        // enough. Before that, load still owns them.
        if (inited) {
            colorView.release()
        } else {
            disposed.set(true)
        }
    }

    fun startAnimating() {
        colorView.startAnimating()
    }

    fun stopAnimating() {
        colorView.stopAnimating()
    }

    /**
     * Runs off the main thread. Observer registration is posted because lifecycle observers are
     * added on the main thread. A dispose that happens before initialization only sets a flag,
     * which this method checks between its costly stages and again in the posted setup.
     */
    @WorkerThread
    fun load(lifecycleOwner: LifecycleOwner, resourceProvider: ExtendedColorSource, onLoaded: (() -> Unit)?) {
        post {
            lifecycleOwner.lifecycle.addObserver(this)
        }
        val matrix = Matrix()
        val point = FloatArray(2)
        var scale = 1F
        // Clearing first means a repeated load does not keep regions from a previous picture.
        regions.clear()
        val pendingFills = mutableSetOf<Int>()
        lateinit var outlineSize: IndexSize
        lateinit var indexSize: IndexSize
        // The whole lookup is read into memory and its stream closed before parsing.
        val lookup = resourceProvider.lookupStream.use { it.readBytes() }
        InputStreamReader(ByteArrayInputStream(lookup), Charsets.UTF_8).useLines {
            var pathsStart = false
            val numbers = mutableMapOf<Int, Int>()
            var nextNumber = 1
            // Regions whose radius is not above this threshold become pending fills instead of
            // numbered regions.
            var regionThreshold = 4F
            it.forEach {
                val parts = it.split(",")
                if (pathsStart) {
                    val radius = parts[4].toFloat()
                    if (radius > regionThreshold) {
                        // Appending "00" shifts the hex key left by 8 bits, e.g. "1A" becomes
                        // 0x1A00 = 6656.
                        val key = "${parts[0]}00".toInt(16)
                        // The alpha bits are forced opaque, e.g. "FF0000" gives 0xFFFF0000.
                        val color = parts[1].toInt(16) or 0xFF000000.toInt()
                        val x = parts[2].toFloat()
                        val y = parts[3].toFloat()
                        // Numbers follow first appearance of each colour, starting at 1; a
                        // repeated colour reuses its number.
                        val number = numbers.getOrPut(color) { nextNumber++ }
                        point[0] = x
                        point[1] = y
                        // Only the centre point is mapped by the header's scale. The bounds below
                        // stay in lookup units.
                        matrix.mapPoints(point)
                        // Columns 5 and 6 are left and top; columns 7 and 8 are added as width and
                        // height.
                        val bounds = Rect(parts[5].toInt(), parts[6].toInt(), parts[5].toInt() + parts[7].toInt(), parts[6].toInt() + parts[8].toInt())
                        regions[key] = LookupInfo(
                            point[0],
                            point[1],
                            radius,
                            color,
                            number,
                            bounds
                        )
                    } else {
                        pendingFills += "${parts[0]}00".toInt(16)
                    }
                } else {
                    // The first line is a header holding the sizes; every following line describes one region
                    pathsStart = true
                    outlineSize = IndexSize(parts[4].toFloat(), parts[5].toFloat())
                    indexSize = IndexSize(parts[2].toFloat(), parts[3].toFloat())
                    resourceProvider.maxImageSize?.let {
                        // Caps the index height. With height 2048 and maxImageSize 1024, scale
                        // becomes 0.5 and the width is reduced in proportion.
                        if (it.toFloat() < indexSize.height) {
                            scale = it / indexSize.height
                            indexSize = IndexSize(it.toFloat(), indexSize.width / indexSize.height * it)
                        }
                    }
                    // Uses the capped height, e.g. height 1024 over column 0 of 512 gives a factor
                    // of 2 for region centres.
                    val matrixScale = indexSize.height / parts[0].toFloat()
                    matrix.postScale(matrixScale, matrixScale)
                    // Column 6 is optional; in auto-fill mode the default threshold of 4 is kept.
                    if (parts.size > 6 && resourceProvider.isAutoFill.not()) {
                        regionThreshold = parts[6].toFloat()
                    }
                }
            }
        }
        // Distinct colours are captured before the remap below, so they hold the lookup's own
        // colours.
        defaultColors = regions.map { it.value.color }.toSet().toList()
        val changeColors = resourceProvider.colorMap ?: emptyMap<Int, Int>()
        // Regions whose colour is not a key of the map keep their colour.
        regions.forEach {
            if (changeColors.containsKey(it.value.color)) {
                it.value.color = changeColors[it.value.color]!!
            }
        }
        var fillCount = 0
        val savedOrder = resourceProvider.operateOrder ?: emptyList<Int>()
        if (savedOrder.isNotEmpty()) {
            // Every saved key must exist in regions, or the !! throws. Duplicates are counted
            // again in fillCount.
            savedOrder.forEach {
                regions[it]!!.fill = true
                fillCount++
            }
        }
        // Undoes the cap to recover the uncapped height, e.g. 1024 / 0.5 = 2048.
        val sizeHint = indexSize.height / scale
        val indexBitmap = resourceProvider.indexStream.use {
            decodeScaled(context, it, false, sizeHint.toInt(), indexSize.height.toInt())
        }
        val previewStream = resourceProvider.previewStream
        val previewBitmap = previewStream?.use {
            val options = BitmapFactory.Options()
            options.inMutable = true
            BitmapFactory.decodeStream(it, null, options)
        }
        // Without a saved preview, a picture that already has fills is flagged to the filler with
        // needClean.
        val needClean = previewStream == null && savedOrder.isNotEmpty()
        val backgroundColor = resourceProvider.backgroundColor
        val hasPreview = previewBitmap != null
        // The preview is decoded mutable so it can be painted on. Without one, a blank canvas is
        // filled with the background colour.
        val colorBitmap = previewBitmap ?: Bitmap.createBitmap(indexBitmap.width, indexBitmap.height, Bitmap.Config.ARGB_8888).also {
            it.eraseColor(backgroundColor)
        }
        // First disposal checkpoint, after the costly bitmap decoding.
        if (disposed.get()) {
            indexBitmap.recycle()
            colorBitmap.recycle()
            return
        }
        val colorImage = resourceProvider.colorStream?.use {
            decodeScaled(context, it, true, sizeHint.toInt(), indexSize.height.toInt())
        }

        val colorFiller = ColorFiller(context, indexBitmap, colorBitmap, regions, 1, resourceProvider.getTexture(), resourceProvider.tintColor, needClean, false, backgroundColor, colorImage, changeColors)
        val drawable = resourceProvider.outlineStream.use {
            Sharp.loadInputStream(it).drawable
        }
        // Small regions are handed over only when no preview exists; a preview already shows
        // earlier work.
        if (pendingFills.isNotEmpty() && !hasPreview) {
            colorFiller.setPendingFills(pendingFills)
        }
        if (disposed.get()) {
            colorFiller.release()
            indexBitmap.recycle()
            colorBitmap.recycle()
            return
        }
        colorView.animateFill = resourceProvider.isAnimated
        // The ColorView may only be touched on the main thread. Disposal is checked once more
        // because it may have happened while this runnable was queued.
        post {
            if (disposed.get()) {
                colorFiller.release()
                indexBitmap.recycle()
                colorBitmap.recycle()
                return@post
            }
            colorView.setupColorView(drawable, colorFiller, fillCount, indexSize, outlineSize, resourceProvider.operateOrder, resourceProvider.isFillEnabled, resourceProvider.isVibrationEnabled, scale)
            // Set after setup, so a later dispose releases the ColorView rather than only raising
            // the flag.
            inited = true
            onLoaded?.invoke()
        }
    }

    /**
     * Decodes the stream, and when the bitmap is wider than dstSize, scales it to a square of
     * dstSize by dstSize. Filtering is off for the index image so its pixel values are not
     * blended. A null decode throws.
     */
    private fun decodeScaled(context: Context, stream: InputStream, filter: Boolean, sizeHint: Int, dstSize: Int): Bitmap {
        var bitmap = decodeBitmap(context, stream)!!
        if (dstSize < bitmap.width) {
            bitmap = Bitmap.createScaledBitmap(bitmap, dstSize, dstSize, filter)
        }
        return bitmap
    }

    val fillCount: Int get() = colorView.fillCount

    var modified: Boolean
        get() = colorView.modified
        set(modified) {
            colorView.modified = modified
        }

    val operateOrder: List<Int> get() = colorView.operateOrder

    fun getPaintBitmap(): Bitmap {
        return colorView.colorBitmap
    }

    fun reset() {
        colorView.clearRegions()
    }

    fun isComplete(): Boolean {
        return colorView.zoomToNextRegion()
    }

    /**
     * Blocks until stopFillAnimation has run on the main thread, so calling this from the main thread
     * never returns.
     */
    fun captureBitmap(targetWidth: Int): Bitmap {
        // The count reaches zero only once the posted runnable has run on the main thread.
        val latch = CountDownLatch(1)
        post {
            colorView.stopFillAnimation()
            latch.countDown()
        }
        latch.await()
        return colorView.renderBitmap(targetWidth)
    }

    fun fitToView() {
        colorView.resetTransform()
    }

    /**
     * Shows the texture marks of the number just chosen.
     */
    fun showMarks() {
        colorView.resetColors()
    }

    fun autoFill() {
        colorView.togglePulse()
    }

    fun undo() {
        colorView.undo()
    }

    fun setColorFilled(color: Int, hasFill: Boolean) {
        colorView.setFillColorNumber(color, hasFill)
    }

    fun setCurrentNumber(number: Int) {
        colorView.currentNumber = number
    }

    fun setBitmap(bitmap: Bitmap?, tint: Int) {
        colorView.setFillBitmap(bitmap, tint)
    }

    /**
     * Binds colorView, so every forwarding method depends on inflation having finished.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        colorView = findViewById(R.id._colorView)
        val outlineOverlay = findViewById<ColorView.OutlineOverlay>(R.id._outlineOverlay)
        val textOverlay = findViewById<ColorView.TextOverlay>(R.id._textOverlay)
        colorView.setOverlays(textOverlay, outlineOverlay)
    }

    fun setCallback(callback: PaintCallback) {
        colorView.setCallback(callback)
    }

    fun setChangeColor(changeColors: Map<Int, Int>) {
        colorView.colorFiller.changeColor(changeColors)
    }

    /**
     * onFinished has an empty default body, so implementers may leave it out.
     */
    interface PaintCallback {
        fun onColorSelected(index: Int)
        fun onProgressChanged(@FloatRange(from = 0.0, to = 1.0) progress: Float)
        fun onFinished() {}
    }
}
