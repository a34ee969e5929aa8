package com.ixtafen.colorbynumber

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

class InterceptConstraintLayout(context: Context, attributeSet: AttributeSet)
    : ConstraintLayout(context, attributeSet) {

    interface InterceptCallback {
        fun onOutsideTouch()
        fun onBusyChanged(busy: Boolean)
    }

    var isIntercept = false
        @JvmName("updateIntercept") set

    // The form ColorActivity calls; isIntercept's own setter is renamed above so the two do not clash.
    fun setIntercept(intercept: Boolean) {
        isIntercept = intercept
    }

    var busy = false

    private var callback: InterceptCallback? = null
    fun setCallback(callback: InterceptCallback) {
        this.callback = callback
    }

    private val interceptBound = RectF()
    fun setInterceptBound(bound: Rect) {
        interceptBound.set(bound)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Without a callback, the bound and busy state are ignored.
        callback?.apply {
            // An empty bound counts every touch as inside. Only a down outside a non-empty bound
            // is taken.
            if (interceptBound.isEmpty || ev.action != MotionEvent.ACTION_DOWN || interceptBound.contains(ev.x, ev.y)) {
                if (ev.action == MotionEvent.ACTION_DOWN) {
                    busy = true
                    onBusyChanged(true)
                } else if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
                    busy = false
                    onBusyChanged(false)
                }
            } else {
                // The outside down is consumed and the bound cleared, so the next down reaches the
                // children.
                onOutsideTouch()
                interceptBound.setEmpty()
                return true
            }
        }
        // When intercept is set, every touch goes to this layout instead of its children.
        return isIntercept || super.onInterceptTouchEvent(ev)
    }

    // A gesture no child takes, or every one while intercepting, comes here without passing the
    // method above: its down is taken so that its up still ends busy.
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            busy = false
            callback?.onBusyChanged(false)
        }
        return super.onTouchEvent(ev) || (ev.action == MotionEvent.ACTION_DOWN && busy)
    }
}
