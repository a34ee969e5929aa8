package com.ixtafen.nopaint

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Taps and long presses over the platform's GestureDetector; long presses (which start drag
 * filling) are reported only while enabled.
 */
class GestureHelper(context: Context, listener: GestureDetector.OnGestureListener) {

    private val detector = GestureDetector(context, listener)

    fun setLongPressEnabled(enabled: Boolean) {
        detector.setIsLongpressEnabled(enabled)
    }

    fun onTouchEvent(event: MotionEvent) = detector.onTouchEvent(event)
}
