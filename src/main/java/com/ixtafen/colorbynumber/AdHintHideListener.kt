/*
 * When the animation it listens to ends, stops the ad hint's animated background, hides the hint
 * and has ColorActivity check the video tips delay.
 */
package com.ixtafen.colorbynumber

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.Animatable
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.TextView

class AdHintHideListener(
    private val viewAnimator: ViewPropertyAnimator,
    private val activity: ColorActivity
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        (activity.findViewById<TextView>(R.id.adHint).background as Animatable).stop()
        // Clearing the listener stops it from firing again for later animations run through the
        // same ViewPropertyAnimator.
        viewAnimator.setListener(null)
        activity.findViewById<TextView>(R.id.adHint).visibility = View.INVISIBLE
        activity.checkVideoTipsDelay()
    }
}
