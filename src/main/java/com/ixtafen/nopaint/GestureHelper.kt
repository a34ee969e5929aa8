package com.ixtafen.nopaint

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Taps and long presses over the platform's GestureDetector; long presses (which start drag
 * filling) are reported only while movable.
 */
class GestureHelper(context: Context, listener: GestureDetector.OnGestureListener) {

    private val detector = GestureDetector(context, listener)

    fun setMovable(movable: Boolean) {
        detector.setIsLongpressEnabled(movable)
    }

    fun onTouchEvent(event: MotionEvent) = detector.onTouchEvent(event)
}
