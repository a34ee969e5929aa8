/*
 * Extension properties that give any Activity typed access to the views of layout activity_color.
 * Each getter calls findViewById again on every read, with no caching, so a view is found only
 * after that layout has been set as the activity's content, and a loop that reads a property
 * repeats the lookup each time.
 */
package kotlinx.android.synthetic.main.activity_color

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ixtafen.colorbynumber.InterceptConstraintLayout
import com.ixtafen.colorbynumber.LoadingView
import com.ixtafen.colorbynumber.R
import com.ixtafen.colorbynumber.WaveView
import com.ixtafen.nopaint.PaintView

// Views of layout activity_color, as the synthetic-import accessors named them.
val Activity.interceptLayout: InterceptConstraintLayout get() = findViewById(R.id.interceptLayout)
val Activity.progress: LoadingView get() = findViewById(R.id.progress)
val Activity.sound: ImageButton get() = findViewById(R.id.sound)
/**
 * The declared type becomes findViewById's type argument, so if this id holds a view of another
 * class, reading the property fails at the cast.
 */
val Activity.colorView: PaintView get() = findViewById(R.id.colorView)
val Activity.hint: ImageButton get() = findViewById(R.id.hint)
val Activity.hintCount: TextView get() = findViewById(R.id.hintCount)
val Activity.palette: ImageButton get() = findViewById(R.id.palette)
val Activity.paletteContainer: RecyclerView get() = findViewById(R.id.paletteContainer)
val Activity.adHint: TextView get() = findViewById(R.id.adHint)
val Activity.waveView: WaveView get() = findViewById(R.id.waveView)
val Activity.doneContainer: FrameLayout get() = findViewById(R.id.doneContainer)
/**
 * animationView and cheerAnimationView are separate Lottie views with different ids, so each can
 * play its own animation.
 */
val Activity.animationView: LottieAnimationView get() = findViewById(R.id.animationView)
val Activity.cheerAnimationView: LottieAnimationView get() = findViewById(R.id.cheerAnimationView)
val Activity.percent: TextView get() = findViewById(R.id.percent)
val Activity.fitScreen: ImageButton get() = findViewById(R.id.fitScreen)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.adPlaceHolder: FrameLayout get() = findViewById(R.id.adPlaceHolder)
val Activity.auto2: ImageButton get() = findViewById(R.id.auto2)
val Activity.fillAll: ImageButton get() = findViewById(R.id.fillAll)
