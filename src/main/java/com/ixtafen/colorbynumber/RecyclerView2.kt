/*
 * A RecyclerView that asks its parent to stop intercepting touches on each touch-down and allows
 * interception again on up or cancel, so a gesture that starts here stays with this list.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class RecyclerView2 : RecyclerView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
            parent.requestDisallowInterceptTouchEvent(false)
        }
        return super.onTouchEvent(e)
    }
}
