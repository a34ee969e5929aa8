/*
 * Shows a zoomable paint-by-number picture and turns touches into region fills. Each touch point
 * is mapped through the inverse of the image matrix into index-bitmap coordinates and passed to
 * ColorFiller.fillAt. A successful fill updates fillCount, operateOrder and the progress callback.
 * Two sibling overlays follow the same matrix: OutlineOverlay draws the outline, and TextOverlay
 * draws region numbers through drawNumbers. setOverlays must be called before setupColorView, and
 * setupColorView before any touch is handled, because setup binds the overlays and only then sets
 * ready. An animated tap shows the fill as a growing circle, and the onColorFilled report is held
 * back until that animation ends.
 */
package com.ixtafen.nopaint

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Vibrator
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.math.MathUtils
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.ixtafen.nopaint.ColorFiller.FillListener
import com.ixtafen.nopaint.GestureTransformer.OnMatrixChangedListener
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Implements OnMatrixChangedListener so that gestureTransformer's matrix drives imageMatrix, and
 * FillListener so that ColorFiller reports filled numbers through onColorFilled.
 */
class ColorView(context: Context, attrs: AttributeSet) :
    AppCompatImageView(context, attrs), OnMatrixChangedListener, FillListener {
    /**
     * Set from colorFiller.getColorBitmap() and shown as this view's image; renderBitmap scales
     * it.
     */
    lateinit var colorBitmap: Bitmap

    lateinit var colorFiller: ColorFiller
    lateinit var lookupInfos: Map<Int, LookupInfo>
    lateinit var outlineOverlay: OutlineOverlay
    lateinit var textOverlay: TextOverlay
    private lateinit var gestureTransformer: GestureTransformer
    private lateinit var outlineDrawable: Drawable
    /**
     * Draws into the color bitmap; the fill animation paints its circles here.
     */
    private lateinit var canvas: Canvas
    /**
     * Its BitmapShader samples the shader bitmap at the same coordinates, so any shape drawn with
     * it copies those pixels, with edges clamped.
     */
    private lateinit var animatePaint: Paint

    private val interpolator = FastOutSlowInInterpolator()
    /**
     * Inverse of imageMatrix, mapping view coordinates to index coordinates; refreshed in
     * onMatrixChanged and in the tap and long-press handlers.
     */
    private val touchMatrix = Matrix()
    private val paint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
    }
    /**
     * Cached values of imageMatrix; drawNumbers reads MSCALE_X from here instead of querying the
     * matrix.
     */
    private val matrixValues = FloatArray(9)
    /**
     * Lazy, so it reads indexSize on first use; a touch before setupColorView would hit the
     * uninitialized lateinit. Touches that map outside this rect are ignored.
     */
    private val bound by lazy { RectF(0f, 0f, indexSize.width(), indexSize.height()) }

    /**
     * Divided by totalRegions to get the progress passed to the callback.
     */
    var fillCount = 0
    private var totalRegions = 0
    private var callback: PaintView.PaintCallback? = null
    var currentNumber = 1
        set(value) {
            field = value
            colorFiller.setNumber(value)
        }
    /**
     * Starts at -1, so the first zoomToNextRegion reports a new region unless a key equals -1.
     */
    private var lastRegionKey = -1
    private var ready = false
    private lateinit var indexSize: IndexSize
    /**
     * The view bounds mapped into index coordinates; when not near max zoom, drawNumbers skips
     * numbers whose centres fall outside it.
     */
    private val visibleRect = RectF()
    private var hardwareAccel = false
    private var fullHardwareAccel = false
    private var hardwareAccelOnFill = true
    private var vibrateOnLongPress = true
    private var vibrator: Vibrator? = null
    /**
     * Set by onLongPress and cleared on ACTION_UP; while it is true, ACTION_MOVE fills every
     * region the finger drags over.
     */
    private var longPressing = false
    private var scale = 1f
    /**
     * Stack of filled region keys, masked to 24 bits; undo pops from its end.
     */
    var operateOrder = mutableListOf<Int>()
    var modified = false

    var animateFill: Boolean = true
    private var animating = false
    /**
     * suppressFill is true only between an animated tap fill and the first onColorFilled or the
     * animation end. fillPending records that such a report arrived while it was suppressed.
     */
    private var suppressFill = false
    private var fillPending = false
    private val boundRect = RectF()
    private var fillAnimator: ValueAnimator? = null

    init {
        initGestures()
    }

    private fun initGestures() {
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        scaleType = ImageView.ScaleType.MATRIX
        gestureTransformer = GestureTransformer(
            context,
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                // A long press always fills without animation. It first ends any running fill
                // animation so that its bookkeeping is completed.
                override fun onLongPress(e: MotionEvent) {
                    if (animating) stopFillAnimation()
                    val points = floatArrayOf(e.x, e.y)
                    // Inverted on every press, because imageMatrix may have changed since the last
                    // onMatrixChanged.
                    imageMatrix.invert(touchMatrix)
                    touchMatrix.mapPoints(points)
                    if (vibrateOnLongPress) vibrator?.vibrateCompat(100)
                    longPressing = true
                    if (bound.contains(points[0], points[1])) {
                        if (colorFiller.fillAt(points[0], points[1])) {
                            fillNextRegion()
                        }
                    }
                }

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    if (animating) stopFillAnimation()
                    val points = floatArrayOf(e.x, e.y)
                    imageMatrix.invert(touchMatrix)
                    touchMatrix.mapPoints(points)

                    // Set before an animated fillAt so that an onColorFilled arriving during this
                    // fill is held in fillPending and reported only when the fill animation ends.
                    suppressFill = animateFill
                    // Each path that does not start an animated fill clears suppressFill again, so
                    // a later onColorFilled reaches the callback at once.
                    if (bound.contains(points[0], points[1])) {
                        if (colorFiller.fillAt(points[0], points[1], animateFill)) {
                            if (animateFill) {
                                startFillAnimation(points[0], points[1])
                            } else {
                                fillNextRegion()
                            }
                        } else {
                            suppressFill = false
                        }
                    } else {
                        suppressFill = false
                    }
                    return true
                }
            },
        )
    }

    /**
     * Wires the view to a ColorFiller and must run after setOverlays, since it binds
     * outlineOverlay and invalidates textOverlay. It appends to operateOrder instead of replacing
     * it, and sets ready only at the end.
     */
    fun setupColorView(
        outlineDrawable: Drawable,
        colorFiller: ColorFiller,
        fillCount: Int,
        indexSize: IndexSize,
        outlineSize: IndexSize,
        operateOrder: List<Int>?,
        longPressEnabled: Boolean = true,
        vibrateOnLongPress: Boolean = true,
        scale: Float,
        fullHardwareAccel: Boolean = false,
    ) {
        this.scale = scale
        gestureTransformer.longPressEnabled = longPressEnabled
        if (fullHardwareAccel) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            hardwareAccel = false
            hardwareAccelOnFill = false
            this.fullHardwareAccel = true
            debugLog("fullHardwareAccel on")
        } else {
            // On M and later, the outline overlay switches to its hardware cover while the matrix
            // moves and back on ACTION_UP. Below M, once onMatrixChanged turns acceleration on, no
            // path in this class turns it off.
            hardwareAccelOnFill = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            hardwareAccel = !hardwareAccelOnFill
        }
        debugLog("indexSize/outlineSize ${indexSize.width()} / ${outlineSize.width()}")
        val matrix = Matrix()
        // For example, an index width of 1000 and an outline width of 2000 give 0.5, so the
        // outline is drawn at index-bitmap scale.
        val sizeRatio = indexSize.width() / outlineSize.width()
        matrix.postScale(sizeRatio, sizeRatio)
        this.outlineDrawable = MatrixOutlineDrawable(outlineDrawable, matrix)
        // The lookup is built before the bitmaps are fetched and before attach registers this view
        // as the fill listener.
        lookupInfos = colorFiller.buildLookup()
        colorBitmap = colorFiller.getColorBitmap()
        this.colorFiller = colorFiller
        this.indexSize = indexSize
        this.vibrateOnLongPress = vibrateOnLongPress
        colorFiller.attach(this)
        canvas = Canvas(colorFiller.getColorBitmap())
        val animatePaint = Paint()
        animatePaint.isAntiAlias = true
        animatePaint.isFilterBitmap = true
        animatePaint.shader = BitmapShader(colorFiller.getShaderBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        setLayerType(View.LAYER_TYPE_HARDWARE, animatePaint)
        this.animatePaint = animatePaint

        // A positive width means layout has already happened. Otherwise sizing waits for the first
        // global layout, and the listener removes itself from whichever observer is still alive.
        if (width > 0) {
            gestureTransformer.setSize(width, height, indexSize.width().toInt(), indexSize.height().toInt())
        } else {
            val viewTreeObserver = viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        gestureTransformer.setSize(this@ColorView.width, height, indexSize.width().toInt(), indexSize.height().toInt())
                        if (viewTreeObserver.isAlive) {
                            viewTreeObserver.removeGlobalOnLayoutListener(this)
                        } else {
                            this@ColorView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        }
                    }
                },
            )
        }

        // Divides on every call; for example, scale 2 halves the maximum zoom, and a second setup
        // would halve it again.
        gestureTransformer.maxScale = gestureTransformer.maxScale / scale

        this.fillCount = fillCount
        totalRegions = lookupInfos.size
        // With an empty lookup, totalRegions is 0 and the float division gives NaN instead of
        // throwing.
        callback?.onProgressChanged(this.fillCount.toFloat() / totalRegions)
        if (operateOrder != null && operateOrder.isNotEmpty()) {
            operateOrder.forEach {
                this.operateOrder.add(it)
            }
        }
        outlineOverlay.bind(this.outlineDrawable, indexSize)
        setImageBitmap(colorBitmap)
        // With full hardware acceleration the overlay is left in its default software mode.
        if (!this.fullHardwareAccel) setHardwareAccel(hardwareAccelOnFill)
        textOverlay.invalidate()
        ready = true
    }

    /**
     * touchX and touchY are already in index coordinates. Runs only after fillAt succeeded with
     * animation on, and records the key at once, so undo can take it back.
     */
    private fun startFillAnimation(touchX: Float, touchY: Float) {
        callback?.onFinished()
        // Only the low 24 bits are kept, matching the lookupInfos keys; the lookup throws if the
        // key has no entry.
        val key = colorFiller.lastFilledKey() and 0xffffff
        operateOrder.add(key)
        val info = lookupInfos[key]!!
        val bound = info.bound
        boundRect.set(bound)
        imageMatrix.mapRect(boundRect)
        fillAnimator?.end()
        // Distance to the corner of the region bound farthest from the touch, so the final circle
        // covers the whole bound. For example, bound 0,0,100,100 and touch 80,90 give hypot(80,
        // 90) ≈ 120.4.
        val maxRadius = distanceToCorner(touchX, touchY, bound)
        val shaderWidth = colorFiller.getShaderBitmap().width.toFloat()
        val radius = max(maxRadius, shaderWidth * 0.1f)
        imageMatrix.getValues(matrixValues)
        val transformScale = matrixValues[Matrix.MSCALE_X]
        // Keeps startRadius between 50 and 70, so the circle grows from radius/70 to radius/50 up
        // to radius. For example, at scale 1 with radius 200 and width 1000, 70 / (200 / 1414.2) ≈
        // 495 clamps to 70, giving a start of about 2.86.
        val startRadius = MathUtils.clamp(
            70f / (transformScale * radius / hypot(width.toDouble(), width.toDouble()).toFloat()),
            50f,
            70f,
        )
        // The on-screen width of the bound, mapped by mapRange from the 0..view width range
        // towards 250..500, then clamped to 200..500 ms.
        val duration = MathUtils.clamp(mapRange(boundRect.width(), 0f, width.toFloat(), 250f, 500f).toInt(), 200, 500)
        modified = true
        fillAnimator = ValueAnimator.ofFloat(radius / startRadius, radius).apply {
            this.duration = duration.toLong()
            interpolator = this@ColorView.interpolator
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                // Each frame draws a larger circle over the previous ones; only the picture and
                // outline are invalidated, not the numbers.
                canvas.drawCircle(touchX, touchY, value, animatePaint)
                invalidateOverlays(false)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    animating = true
                    invalidateOverlays()
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Fills the whole color bitmap from the shader bitmap, so the result is
                    // complete even if end() cut the circle short.
                    canvas.drawPaint(animatePaint)
                    fillAnimator = null
                    // Counted only here. Because end() also runs this listener, an interrupted
                    // animation still counts its region.
                    fillCount++
                    callback?.onProgressChanged(fillCount.toFloat() / totalRegions)
                    if (fillPending) {
                        fillPending = false
                        callback?.onColorSelected(info.number)
                    }
                    suppressFill = false
                    animating = false
                }
            })
            start()
        }
    }

    /**
     * Drawn on TextOverlay's canvas with imageMatrix applied. Since && binds tighter than ||, near
     * max zoom every unfilled number is drawn; otherwise a region needs radius ≥ minRadius and a
     * centre inside visibleRect.
     */
    private fun drawNumbers(canvas: Canvas) {
        if (!ready) return
        canvas.concat(imageMatrix)
        val scale = matrixValues[Matrix.MSCALE_X]
        val nearMaxScale = scale >= gestureTransformer.maxScale * 0.96
        // For example, an index width of 1100 at scale 2 gives 1100 / 2 / 110 * 2.5 = 12.5.
        val minRadius = indexSize.width() / scale / 110 * 2.5f
        lookupInfos.filter {
            !it.value.fill && (nearMaxScale || it.value.radius >= minRadius &&
                    visibleRect.contains(it.value.x, it.value.y))
        }
            .values
            .reversed()
            .forEach { info ->
                paint.textSize = info.radius * 0.6f * this@ColorView.scale
                // The y coordinate is shifted by half of (descent + ascent), which centres the
                // digits vertically on the region point.
                canvas.drawText(
                    info.number.toString(),
                    info.x,
                    info.y - (paint.descent() + paint.ascent()) / 2,
                    paint,
                )
            }
    }

    /**
     * Bookkeeping after a fill that has no animation; unlike startFillAnimation, it counts the
     * region at once.
     */
    private fun fillNextRegion() {
        callback?.onFinished()
        modified = true
        fillCount++
        callback?.onProgressChanged(fillCount.toFloat() / totalRegions)
        this@ColorView.operateOrder.add(colorFiller.lastFilledKey() and 0xffffff)
        invalidateOverlays()
    }

    private fun distanceToCorner(x: Float, y: Float, rect: Rect): Float {
        val distance = when {
            // Each branch picks the corner diagonally opposite the quadrant of the bound that
            // holds the point.
            x > rect.centerX() && y > rect.centerY() -> hypot(x - rect.left.toDouble(), y - rect.top.toDouble())
            x > rect.centerX() && y <= rect.centerY() -> hypot(x - rect.left.toDouble(), y - rect.bottom.toDouble())
            x <= rect.centerX() && y > rect.centerY() -> hypot(x - rect.right.toDouble(), y - rect.top.toDouble())
            else -> hypot(x - rect.right.toDouble(), y - rect.bottom.toDouble())
        }
        return distance.toFloat()
    }

    /**
     * Zooms to an unfilled region of the current number; returns true if it is not the region shown last time.
     */
    fun zoomToNextRegion(onComplete: (() -> Unit)? = null): Boolean {
        var isNew = false
        // Map.filter keeps iteration order, so the first unfilled region of currentNumber in
        // lookup order is chosen.
        val numberInfos = lookupInfos.filter { it.value.number == currentNumber && !it.value.fill }
        // With no such region nothing animates, onComplete never runs and false is returned.
        if (numberInfos.isNotEmpty()) {
            val info = numberInfos.iterator().next()

            if (info.key != lastRegionKey) {
                isNew = true
            }
            lastRegionKey = info.key
            val position = floatArrayOf(info.value.x, info.value.y)

            val matrix = Matrix()
            // Starts from identity values, so skew and perspective stay at identity; only the
            // scale and translation are interpolated, and Y scale copies X.
            val matrixValues = FloatArray(9)
            matrix.getValues(matrixValues)
            // The region centre is moved to the view centre, then scaled about it. The scale is
            // absolute: radius above 100 gives maxScale / 3, above 10 gives maxScale / 2, and
            // anything smaller gives the full maxScale.
            matrix.postTranslate(width / 2f - position[0], height / 2f - position[1])
            val radius = info.value.radius
            val scale = when {
                radius > 100 -> gestureTransformer.maxScale / 3
                radius > 10 -> gestureTransformer.maxScale / 2
                else -> gestureTransformer.maxScale
            }
            matrix.postScale(scale, scale, width / 2f, height / 2f)
            val targetValues = FloatArray(9)
            val currentValues = FloatArray(9)
            matrix.getValues(targetValues)
            // The animation runs from the current imageMatrix (currentValues) towards the target
            // (targetValues).
            imageMatrix.getValues(currentValues)
            ValueAnimator.ofFloat(0f, 1f)
                .setDuration(animDuration)
                .also {
                    it.interpolator = interpolator
                    it.addUpdateListener { animation ->
                        val factor = animation.animatedFraction
                        matrixValues[Matrix.MSCALE_X] = currentValues[Matrix.MSCALE_X] +
                                factor * (targetValues[Matrix.MSCALE_X] - currentValues[Matrix.MSCALE_X])
                        matrixValues[Matrix.MSCALE_Y] = matrixValues[Matrix.MSCALE_X]
                        matrixValues[Matrix.MTRANS_X] = currentValues[Matrix.MTRANS_X] +
                                factor * (targetValues[Matrix.MTRANS_X] - currentValues[Matrix.MTRANS_X])
                        matrixValues[Matrix.MTRANS_Y] = currentValues[Matrix.MTRANS_Y] +
                                factor * (targetValues[Matrix.MTRANS_Y] - currentValues[Matrix.MTRANS_Y])
                        val m = Matrix()
                        m.setValues(matrixValues)
                        gestureTransformer.setMatrix(m)
                    }
                    // onComplete is called from this end listener, whether or not
                    // hardwareAccelOnFill is set.
                    if (hardwareAccelOnFill) setHardwareAccel(true)
                    it.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (hardwareAccelOnFill) setHardwareAccel(false)
                            onComplete?.invoke()
                        }
                    })
                }
                .start()
        }

        return isNew
    }

    /**
     * With bounded set, only boundRect of this view is redrawn (left and top truncated, right and
     * bottom rounded), and outlineOverlay is left alone.
     */
    private fun invalidateOverlays(text: Boolean = true, bounded: Boolean = false) {
        if (bounded) {
            postInvalidateOnAnimation(
                boundRect.left.toInt(),
                boundRect.top.toInt(),
                boundRect.right.roundToInt(),
                boundRect.bottom.roundToInt(),
            )
        } else {
            postInvalidateOnAnimation()
            outlineOverlay.postInvalidateOnAnimation()
        }
        if (text) {
            textOverlay.postInvalidateOnAnimation()
        }
    }

    /**
     * Renders the picture with its outline at targetWidth, keeping the aspect ratio. For example,
     * a 1000×1500 color bitmap at 500 gives a 500×750 result scaled by 0.5.
     */
    fun renderBitmap(targetWidth: Int): Bitmap {
        stopPulse()
        val aspectRatio = colorBitmap.height / colorBitmap.width.toFloat()
        val bitmap = Bitmap.createBitmap(targetWidth, (targetWidth * aspectRatio).toInt(), Bitmap.Config.ARGB_8888).apply {
            eraseColor(colorFiller.getBackgroundColor())
        }
        val canvas = Canvas(bitmap)
        val matrix = Matrix()
        val finalScale = targetWidth / colorBitmap.width.toFloat()
        matrix.postScale(finalScale, finalScale)
        canvas.concat(matrix)
        // prepareDraw runs before colorBitmap is read, and the outline is drawn in index
        // coordinates under the same scale.
        colorFiller.prepareDraw()
        canvas.drawBitmap(colorBitmap, 0f, 0f, null)
        canvas.save()
        outlineDrawable.draw(canvas)
        canvas.restore()
        return bitmap
    }

    private var pulseAnimator: ValueAnimator? = null
    private var pulsing = false
    /**
     * Read by zoomToNextRegion as its animation length.
     */
    private var animDuration = 300L
    fun togglePulse() {
        if (pulsing) {
            stopPulse()
        } else {
            startPulse()
        }
    }

    /**
     * An endlessly repeating 300 ms animator is used only as a timer. On each repeat it zooms to
     * the next region and, when the zoom ends, fills whatever lies at the view centre through
     * touchMatrix. Touch input is ignored while pulsing.
     */
    private fun startPulse() {
        pulsing = true
        animDuration = 300L
        pulseAnimator = ValueAnimator.ofFloat(1f)
            .setDuration(300L)
            .also {
                it.repeatCount = ValueAnimator.INFINITE
                it.addListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationRepeat(animation: Animator) {
                        zoomToNextRegion {
                            val points = floatArrayOf(width / 2f, height / 2f)
                            touchMatrix.mapPoints(points)
                            if (colorFiller.fillAt(points[0], points[1], false)) {
                                fillNextRegion()
                            }
                        }
                    }

                })
                it.start()
            }
    }

    private fun stopPulse() {
        pulsing = false
        animDuration = 300L
        // The cancel is posted, but the reference is cleared at once, so a startPulse right after
        // stopPulse creates a fresh animator.
        pulseAnimator?.let { post { it.cancel() } }
        pulseAnimator = null
    }

    fun setFillColorNumber(color: Int, reverse: Boolean) {
        // Recolors the lookup entries of currentNumber with color.
        val numberInfos = lookupInfos.filter { it.value.number == currentNumber }
        for (entry in numberInfos) {
            entry.value.color = color
        }
        // modified turns true when applyColor repainted anything, and keeps any earlier true.
        modified = colorFiller.applyColor(color, reverse) || modified
        if (modified) invalidate()
    }

    fun setFillBitmap(bitmap: Bitmap?, tint: Int) {
        colorFiller.setSourceBitmap(bitmap, tint)
        invalidate()
    }

    /**
     * Only the first report after an animated tap is held back; startFillAnimation's end delivers
     * it with the number of its own region.
     */
    override fun onColorFilled(colorNum: Int) {
        if (suppressFill) {
            fillPending = true
            suppressFill = false
        } else {
            callback?.onColorSelected(colorNum)
        }
    }

    /**
     * The matrix is applied before it is cached and inverted, so matrixValues, touchMatrix and
     * visibleRect all match the new image. A significant change ends any fill animation.
     */
    override fun onMatrixChanged(matrix: Matrix, significant: Boolean) {
        setImageMatrix(matrix)
        outlineOverlay.setImageMatrix(matrix)
        imageMatrix.getValues(matrixValues)
        imageMatrix.invert(touchMatrix)
        visibleRect.set(0f, 0f, this.width.toFloat(), this.height.toFloat())
        touchMatrix.mapRect(visibleRect)
        if (!hardwareAccel && !fullHardwareAccel) setHardwareAccel(true)
        if (significant) stopFillAnimation()
        invalidateOverlays()
    }

    /**
     * Exceptions from gestureTransformer are printed and swallowed. When the view is not ready or
     * is pulsing, false is returned and the event is not consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (ready && !pulsing) {
            try {
                gestureTransformer.onTouchEvent(event)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    if (hardwareAccel && hardwareAccelOnFill) setHardwareAccel(false)
                    longPressing = false
                }
                MotionEvent.ACTION_MOVE -> if (longPressing) {
                    val points = floatArrayOf(event.x, event.y)
                    // Uses touchMatrix as last inverted by onLongPress or onMatrixChanged.
                    touchMatrix.mapPoints(points)
                    if (bound.contains(points[0], points[1])) {
                        if (colorFiller.fillAt(points[0], points[1])) {
                            fillNextRegion()
                        }
                    }
                }
            }
            return true
        }
        return false
    }

    fun resetFill() {
        stopPulse()
        colorFiller.clearFillState()
    }

    /**
     * end() jumps to the final value and runs onAnimationEnd, which commits the fill and its
     * count.
     */
    fun stopFillAnimation() {
        fillAnimator?.end()
    }

    fun startAnimating() = startPulse()

    fun stopAnimating() = stopPulse()

    /**
     * Takes back the region filled last.
     */
    fun undo() {
        // Ends the animation first, so its bitmap and count are final before the last key is
        // popped. The key is removed even when unfill returns false, but the count changes only on
        // success.
        stopFillAnimation()
        val key = operateOrder.removeLastOrNull() ?: return
        if (colorFiller.unfill(key)) {
            modified = true
            fillCount--
            callback?.onProgressChanged(fillCount.toFloat() / totalRegions)
            invalidateOverlays()
        }
    }

    fun release() {
        stopFillAnimation()
        stopPulse()
        colorFiller.release()
    }

    /**
     * Each returned key counts as one filled region and is recorded by its low 24 bits.
     */
    fun fillRegionsOf(color: Int) {
        val keys = colorFiller.fillRegionsOf(color)
        if (keys.isNotEmpty()) {
            modified = true
            fillCount += keys.size
            callback?.onProgressChanged(fillCount.toFloat() / totalRegions)
            keys.forEach {
                this.operateOrder.add(it and 0xffffff)
            }
            invalidateOverlays()
        }
    }

    /**
     * Leaves fillCount and operateOrder unchanged.
     */
    fun resetColors() {
        stopFillAnimation()
        colorFiller.reset()
        invalidate()
    }

    /**
     * 复原
     */
    fun resetTransform() {
        // Holds the fitted target. The gesture listeners are swapped out for a capturing one
        // around fitToView, so the view does not jump, and then restored before the 400 ms
        // animation runs from the current matrix.
        val matrix = Matrix()
        val interpolatedValues = FloatArray(9)
        matrix.getValues(interpolatedValues)
        gestureTransformer.takeListeners().also {
            gestureTransformer.addListener(
                object : OnMatrixChangedListener {
                    override fun onMatrixChanged(fitted: Matrix, significant: Boolean) {
                        matrix.set(fitted)
                    }
                },
            )
            gestureTransformer.fitToView()
            gestureTransformer.addListeners(it)
        }
        val endValues = FloatArray(9)
        val currentValues = FloatArray(9)
        matrix.getValues(endValues)
        imageMatrix.getValues(currentValues)

        ValueAnimator.ofFloat(0f, 1f)
            .setDuration(400)
            .also {
                it.interpolator = interpolator
                it.addUpdateListener(
                    object : ValueAnimator.AnimatorUpdateListener {
                        private val interpolatedMatrix = Matrix()
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            val factor = animation.animatedFraction
                            interpolatedValues[Matrix.MSCALE_X] = currentValues[Matrix.MSCALE_X] + factor * (endValues[Matrix.MSCALE_X] - currentValues[Matrix.MSCALE_X])
                            interpolatedValues[Matrix.MSCALE_Y] = interpolatedValues[Matrix.MSCALE_X]
                            interpolatedValues[Matrix.MTRANS_X] = currentValues[Matrix.MTRANS_X] + factor * (endValues[Matrix.MTRANS_X] - currentValues[Matrix.MTRANS_X])
                            interpolatedValues[Matrix.MTRANS_Y] = currentValues[Matrix.MTRANS_Y] + factor * (endValues[Matrix.MTRANS_Y] - currentValues[Matrix.MTRANS_Y])
                            interpolatedMatrix.setValues(interpolatedValues)
                            gestureTransformer.setMatrix(interpolatedMatrix)
                        }
                    },
                )
                if (hardwareAccelOnFill) {
                    setHardwareAccel(true)
                    it.addListener(
                        object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                setHardwareAccel(false)
                            }
                        },
                    )
                }
                it.start()
            }
    }

    fun clearRegions() {
        colorFiller.reset()
    }

    /**
     * Must be called before setupColorView, which uses both overlays.
     */
    fun setOverlays(textOverlay: TextOverlay, outlineOverlay: OutlineOverlay) {
        this.textOverlay = textOverlay
        this.outlineOverlay = outlineOverlay
        textOverlay.colorView = this
    }

    /**
     * Only records the flag and switches the outline overlay's mode; this view's own layer is left
     * as it is.
     */
    private fun setHardwareAccel(accel: Boolean) {
        hardwareAccel = accel
        outlineOverlay.setHardwareAccel(accel)
    }

    fun addMatrixListener(listener: OnMatrixChangedListener) {
        gestureTransformer.addListener(listener)
    }

    /**
     * Wraps the given callback and asks colorFiller to stop filling once progress reaches 1.
     */
    fun setCallback(cb: PaintView.PaintCallback) {
        callback = object : PaintView.PaintCallback {
            override fun onColorSelected(index: Int) {
                cb.onColorSelected(index)
            }

            override fun onProgressChanged(progress: Float) {
                cb.onProgressChanged(progress)
                if (progress >= 1) {
                    colorFiller.stopFill()
                }
            }

            override fun onFinished() {
                cb.onFinished()
            }
        }
    }

    /**
     * Draws region numbers above the picture; colorView must be assigned, which setOverlays does,
     * before the first draw.
     */
    class TextOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
        lateinit var colorView: ColorView

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setLayerType(LAYER_TYPE_SOFTWARE, null)
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            colorView.drawNumbers(canvas)
        }
    }

    /**
     * Shows the outline in one of two modes. In software mode it shows the outline drawable as its
     * image. In accelerated mode it removes the drawable and draws the cached cover bitmap through
     * imageMatrix on a hardware layer.
     */
    class OutlineOverlay(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
        private var hardwareAccel = false
        /**
         * Rendered once, on the first accelerated draw after bind, at index size; later changes to
         * outlineDrawable are not reflected.
         */
        private val cover by lazy {
            val bitmap = Bitmap.createBitmap(indexSize.width().toInt(), indexSize.height().toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            outlineDrawable?.draw(canvas)
            bitmap
        }
        private lateinit var indexSize: IndexSize
        private var outlineDrawable: Drawable? = null
        private var ready = false

        fun bind(outlineDrawable: Drawable, indexSize: IndexSize) {
            scaleType = ImageView.ScaleType.MATRIX
            this@OutlineOverlay.outlineDrawable = outlineDrawable
            this@OutlineOverlay.indexSize = indexSize
            setImageDrawable(outlineDrawable)
            ready = true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Before bind, or in software mode, only the image drawable is shown.
            if (!ready || !hardwareAccel) return
            canvas.drawBitmap(cover, imageMatrix, null)
        }

        fun setHardwareAccel(accel: Boolean) {
            hardwareAccel = accel
            setImageDrawable(if (accel) null else outlineDrawable)
            setLayerType(if (accel) LAYER_TYPE_HARDWARE else LAYER_TYPE_SOFTWARE, null)
        }
    }
}
