/*
 * Starts the image's frame animation once the view is both visible and its window has focus. Each
 * callback checks the other condition, so the animation starts whichever event comes last.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class LoadingView(context: Context?, attrs: AttributeSet?) : AppCompatImageView(context!!, attrs) {


    private fun startAnimation() {
        val background = drawable
        // Any other drawable, or none, is left untouched.
        if (background is AnimationDrawable) {
            background.start()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE && hasWindowFocus()) {
            startAnimation()
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus && visibility == VISIBLE) {
            startAnimation()
        }
    }
}
