/*
 * Typed getters for the tutorial layout's views, with one findViewById per read.
 */
package kotlinx.android.synthetic.main.activity_tutorial

import android.app.Activity
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.ixtafen.colorbynumber.R

// Views of layout activity_tutorial, looked up by id.
val Activity.stepTitle: TextView get() = findViewById(R.id.stepTitle)
val Activity.descript: TextView get() = findViewById(R.id.descript)
val Activity.next: TextView get() = findViewById(R.id.next)
/**
 * The tutorial test reads this view's composition to confirm each step's Lottie animation loaded.
 */
val Activity.animationView: LottieAnimationView get() = findViewById(R.id.animationView)
