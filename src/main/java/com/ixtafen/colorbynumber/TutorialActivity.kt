/*
 * Walks the user through four tutorial steps, each with a numbered title, a hint text and a Lottie
 * animation. On the last step the Next button becomes "play now", and the next tap after it
 * finishes the activity. showStep fills the views for the current step and then increments step,
 * so onClick decides between continuing and finishing by comparing step with lastStep. A Handler
 * staggers the reveal: the animation plays after 800 ms, Next fades in 4000 ms later over 400 ms,
 * and 400 ms after that Next starts a floating animation.
 */
package com.ixtafen.colorbynumber

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils

import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity: BaseActivity() {
    // The step number is 1-based; after showStep returns it holds the number of the next step to
    // show.
    private var step = 1
    private val lastStep = 4
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        showStep()
    }

    private fun showStep() {
        stepTitle.text = getString(R.string.format_step, step)
        // step - 1 maps steps 1..4 onto this array, so its length must equal lastStep.
        descript.setText(intArrayOf(
                R.string.tutorial_hint_1,
                R.string.tutorial_hint_2,
                R.string.tutorial_hint_3,
                R.string.tutorial_hint_4
        )[step - 1])
        next.setText(if (step >= lastStep) R.string.play_now else R.string.next)
        // The selected state is set only on the final step, which lets a state-based background
        // style the play-now button differently.
        next.isSelected = step >= lastStep

        // Next stays hidden until the delayed reveal; clearAnimation stops the floating animation
        // left over from the previous step.
        next.visibility = View.INVISIBLE
        next.clearAnimation()
        stepTitle.animation = AnimationUtils.loadAnimation(this, R.anim.tutorial_text_in)
        descript.animation = AnimationUtils.loadAnimation(this, R.anim.tutorial_text_in_delay)
        animationView.visibility = View.INVISIBLE
        // The last step uses the liked animation; the others follow the step number, e.g. step 2
        // loads lottie/tutorial_2/tutorial_2.json with images from lottie/tutorial_2/images.
        if (step == lastStep) {
            animationView.setAnimation("lottie/liked_animation/liked_animation.json")
            animationView.imageAssetsFolder = "lottie/liked_animation/images"
        } else {
            animationView.setAnimation("lottie/tutorial_$step/tutorial_$step.json")
            animationView.imageAssetsFolder = "lottie/tutorial_$step/images"
        }
        // Dropping the callbacks still pending from the previous step keeps its timers from
        // revealing this step's views early after a quick tap.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            animationView.visibility = View.VISIBLE
            animationView.playAnimation()
            handler.postDelayed({
                next.visibility = View.VISIBLE
                AnimationUtils.loadAnimation(this, android.R.anim.fade_in).also {
                    it.duration = 400
                    next.animation = it
                }
                handler.postDelayed({
                    next.animation = AnimationUtils.loadAnimation(this, R.anim.tutorial_next_float)
                }, 400)
            }, 4000)
        }, 800)
        // The increment happens after the views are filled, so the text and asset paths above use
        // the step being shown.
        step++
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Example: once step 4 has been shown, step is 5, which is greater than lastStep (4),
            // so the tap finishes the activity; for lower values it shows the next step.
            R.id.next -> if (step > lastStep) finish() else showStep()
            else -> super.onClick(view)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears pending reveal callbacks so none of them run against this activity's views after
        // it is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
