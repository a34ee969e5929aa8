package com.ixtafen.colorbynumber

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.nopaint.PaintView
import kotlin.jvm.internal.Ref

internal class ColorBoardSetupAction(private val activity: ColorActivity,
                                     loader: WorkPictureLoader,
                                     private val colorMapRef: Ref.ObjectRef<Map<Int, Int>>,
                                     private val doneSetRef: Ref.ObjectRef<Set<Int>>
) : () -> Unit {

    /**
     * Adapter state is built here, off the UI block. The current color counts as filled when the
     * first default color is already done.
     */
    override fun invoke() {
        val colors = activity.findViewById<PaintView>(R.id.colorView).defaultColors
        activity.isCurrentColorFilled = doneSetRef.element.contains(colors[0])
        activity.circleAdapter = ColorActivity.CircleAdapter(activity, colors, colorMapRef.element, doneSetRef.element)
        // View changes are posted to the UI thread. saveThread is cleared right after posting,
        // before this block has run.
        activity.runOnUiThread {
            activity.refreshProgress()
            val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = activity.circleAdapter
            // Water level is the filled fraction, e.g. 30 of 120 colors gives 0.25.
            activity.findViewById<WaveView>(R.id.waveView).waterLevelRatio =
                activity.findViewById<PaintView>(R.id.colorView).fillCount.toFloat() /
                        activity.findViewById<PaintView>(R.id.colorView).defaultColors.size
            activity.findViewById<LoadingView>(R.id.progress).visibility = View.GONE
            activity.findViewById<InterceptConstraintLayout>(R.id.interceptLayout).isIntercept = false
            activity.findViewById<PaintView>(R.id.colorView).setListener(activity)
            // Fitting to the screen is only flagged after 600 ms.
            activity.handler.postDelayed({
                activity.fitScreenPending = true
            }, 600)
            if (activity.isSoundEnabled) {
                whenMusicReady { activity.player?.start() }
            }
            if (!activity.finishShown) {
                activity.showFinishDialog()
            }
        }
        activity.saveThread = null
    }
}
