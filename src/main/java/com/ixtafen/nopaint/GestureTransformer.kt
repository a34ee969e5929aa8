/*
 * Turns touch events into a pan and zoom Matrix for content shown in a view and reports each
 * change to registered listeners. setSize() must come first: it stores view and content sizes and
 * fitToView() derives the fitting scale and the min and max zoom from them. onTouchEvent() feeds
 * the ScaleDetector, which scales about the pinch focus within those limits, translates on drags
 * once past a touch slop, and then forwards the event to GestureHelper for long press and tap
 * callbacks. Each change goes through applyMatrix(), which clamps translation to keep the content
 * partly on screen and flags a change as significant once enough movement has built up in the
 * gesture. A long press sets ignoreEvents, dropping every event up to the next ACTION_UP.
 */
package com.ixtafen.nopaint

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class GestureTransformer(
    context: Context, listener: OnMatrixChangedListener,
    gestureListener: GestureDetector.OnGestureListener? = null
) {
    private var viewWidth = 0
    private var viewHeight = 0
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * Running scale compared against minScale and maxScale in onScale; fitToView() and setMatrix()
     * reset it.
     */
    private var scale = 0f
    private var minScale = 0f
    var maxScale = 0f
    /**
     * For example, a fitting scale of 0.5 gives minScale 0.3.
     */
    private val minZoomRatio = 0.6f // minZoom / initialZoom, should be < 1
    private var scaling = false
    /**
     * Set on ACTION_POINTER_UP so the next event, whose point jumps from the pinch focus to the
     * remaining finger, is not applied as a pan.
     */
    private var skipNext = false
    private val matrixValues = FloatArray(9)
    private var multiTouch = false
    private var dragged = false
    private var ready = true
    /**
     * Once true, moves pan with no slop check until the next ACTION_DOWN; a pinch sets it too.
     */
    private var moved = false
    private var touchSlop: Float
    /**
     * Sum of the larger axis delta of each applied move, reset on ACTION_DOWN.
     */
    private var totalMovement = 0f

    var longPressEnabled = true
        set(value) {
            field = value
            gestureHelper.setLongPressEnabled(value)
        }

    private val scaleDetector: ScaleDetector
    private val currentPoint = PointF()
    private val previousPoint = PointF()
    private val matrix = Matrix()
    /**
     * Iteration in applyMatrix() is unaffected by listeners being added or taken during a
     * notification, and duplicates are dropped.
     */
    private val listeners = CopyOnWriteArraySet<OnMatrixChangedListener>()

    private val gestureHelper: GestureHelper
    var ignoreEvents = false

    init {
        val handler = Handler()
        listeners.add(listener)
        scaleDetector = ScaleDetector(context, object : ScaleDetector.Listener {
            override fun onScaleBegin(detector: ScaleDetector): Boolean {
                scaling = true
                return true
            }

            override fun onScale(detector: ScaleDetector): Boolean {
                val scaleFactor = detector.scaleFactor()
                val newScale = scale * scaleFactor
                // Factors that would leave the open range between minScale and maxScale, or arrive
                // with a single pointer, are dropped; an accepted scale reaches listeners on the
                // next ACTION_MOVE, since moved is then true.
                if (minScale < newScale && newScale < maxScale && multiTouch) {
                    matrix.postScale(
                        scaleFactor, scaleFactor,
                        detector.focusX(), detector.focusY()
                    )
                    scale = newScale
                    moved = true
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleDetector) {
                scaling = false
                dragged = true
            }
        })
        val configuration = ViewConfiguration.get(context)
        // A third of the system slop; for example a scaled slop of 24 gives 8, so a gesture counts
        // as significant after more than 40 pixels of movement.
        touchSlop = (configuration.scaledTouchSlop / 3).toFloat()
        gestureHelper = GestureHelper(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                if (longPressEnabled) {
                    // Swallows the rest of the gesture so the press does not also pan.
                    ignoreEvents = true
                    gestureListener?.onLongPress(e)
                }
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // Falls back to the superclass result when no listener was given.
                return gestureListener?.onSingleTapUp(e) ?: super.onSingleTapUp(e)
            }
        })
    }

    fun interface OnMatrixChangedListener {
        fun onMatrixChanged(matrix: Matrix, significant: Boolean)
    }

    /**
     * Keeps the right or bottom edge past 33% of the view and the left or top edge before 67%;
     * with viewWidth 900 and content 500 wide, a deltaX of -300 becomes 297 - 500 = -203.
     */
    private fun clampMatrix() {
        matrix.getValues(matrixValues)
        // Only X scale is read, which holds because every scale applied here is uniform.
        val scale = matrixValues[Matrix.MSCALE_X]
        val width = scale * contentWidth
        val height = scale * contentHeight
        var deltaX = matrixValues[Matrix.MTRANS_X]
        var deltaY = matrixValues[Matrix.MTRANS_Y]
        if (width + deltaX < viewWidth * 0.33f) {
            deltaX = viewWidth * 0.33f - width
        } else if (deltaX > viewWidth * 0.67f) {
            deltaX = viewWidth * 0.67f
        }
        if (height + deltaY < viewHeight * 0.33f) {
            deltaY = viewHeight * 0.33f - height
        } else if (deltaY > viewHeight * 0.67f) {
            deltaY = viewHeight * 0.67f
        }
        matrixValues[Matrix.MTRANS_X] = deltaX
        matrixValues[Matrix.MTRANS_Y] = deltaY
        matrix.setValues(matrixValues)
    }

    private fun applyMatrix() {
        if (ready) {
            clampMatrix()
            for (listener in listeners) {
                // The significant flag is true once totalMovement exceeds five touch slops in the
                // current gesture.
                listener.onMatrixChanged(matrix, totalMovement > touchSlop * 5)
            }
        }
    }

    fun addListener(listener: OnMatrixChangedListener) {
        listeners.add(listener)
    }

    fun addListeners(listeners: Collection<OnMatrixChangedListener>) {
        this.listeners.addAll(listeners)
    }

    /**
     * Returns a snapshot and empties this transformer's set, so the listeners can be handed to
     * another one with addListeners().
     */
    fun takeListeners(): Set<OnMatrixChangedListener> {
        val set = HashSet<OnMatrixChangedListener>()
        set.addAll(listeners)
        listeners.clear()
        return set
    }

    fun fitToView() {
        val w0 = viewWidth
        val h0 = viewHeight
        val w1 = contentWidth
        val h1 = contentHeight
        val scale = if (w0 / h0.toFloat() <= w1 / h1.toFloat()) {
            w0 / w1.toFloat()
        } else {
            h0 / h1.toFloat()
        }
        this.scale = scale
        this.minScale = scale * minZoomRatio
        // Caps zoom at 24 times the fitting scale and never above 14; a fitting scale of 0.5 gives
        // 12, a fitting scale of 1 gives 14.
        this.maxScale = min((scale * 24).toDouble(), 14.0).toFloat()
        val tx = (w0 - w1 * scale) * 0.5f
        val ty = (h0 - h1 * scale) * 0.5f
        matrix.reset()
        matrix.postScale(scale, scale)
        matrix.postTranslate(tx, ty)
        applyMatrix()
    }

    fun onGestureStart() {}

    fun setSize(viewW: Int, viewH: Int, contentW: Int, contentH: Int) {
        viewWidth = viewW
        viewHeight = viewH
        contentWidth = contentW
        contentHeight = contentH
        fitToView()
    }

    fun onTouchEvent(event: MotionEvent) {
        if (ignoreEvents) {
            if (event.action == MotionEvent.ACTION_UP) {
                ignoreEvents = false
            }
            return
        }
        multiTouch = event.pointerCount > 1
        scaleDetector.onTouchEvent(event)
        // With several pointers the scale focus is tracked, so a two-finger drag pans by the
        // movement of its focus.
        previousPoint.set(currentPoint)
        if (multiTouch) {
            currentPoint.set(scaleDetector.focusX(), scaleDetector.focusY())
        } else {
            currentPoint.set(event.x, event.y)
        }
        // Points were already updated above, so the delta after the skipped event is measured from
        // the right place; the skipped event is not passed to gestureHelper either.
        if (skipNext) {
            skipNext = false
            return
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_UP -> skipNext = true
            MotionEvent.ACTION_MOVE -> {
                val deltaX = currentPoint.x - previousPoint.x
                val deltaY = currentPoint.y - previousPoint.y
                // avoid accidental movements
                if (moved || abs(deltaX) > touchSlop || abs(deltaY) > touchSlop) {
                    totalMovement += max(abs(deltaX), abs(deltaY))
                    matrix.postTranslate(deltaX, deltaY)
                    applyMatrix()
                    moved = true
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Ending the gesture cancels a pending skip so it cannot swallow the next
                // ACTION_DOWN.
                skipNext = false
            }

            MotionEvent.ACTION_DOWN -> {
                moved = false
                onGestureStart()
                totalMovement = 0f
            }
        }
        gestureHelper.onTouchEvent(event)
    }

    fun setMatrix(value: Matrix) {
        value.getValues(matrixValues)
        // The incoming matrix's X scale becomes the running scale, while minScale and maxScale
        // keep the values from the last fitToView().
        scale = matrixValues[Matrix.MSCALE_X]
        matrix.set(value)
        applyMatrix()
    }
}
