package com.ixtafen.nopaint

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * Pinch detection over the platform's ScaleGestureDetector, handing itself to [Listener].
 */
class ScaleDetector(context: Context, private val listener: Listener) {

    interface Listener {
        fun onScaleBegin(detector: ScaleDetector): Boolean
        fun onScale(detector: ScaleDetector): Boolean
        fun onScaleEnd(detector: ScaleDetector)
    }

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(d: ScaleGestureDetector) = listener.onScaleBegin(this@ScaleDetector)
        override fun onScale(d: ScaleGestureDetector) = listener.onScale(this@ScaleDetector)
        override fun onScaleEnd(d: ScaleGestureDetector) = listener.onScaleEnd(this@ScaleDetector)
    })

    fun scaleFactor() = detector.scaleFactor
    fun focusX() = detector.focusX
    fun focusY() = detector.focusY

    fun onTouchEvent(event: MotionEvent) = detector.onTouchEvent(event)
}
