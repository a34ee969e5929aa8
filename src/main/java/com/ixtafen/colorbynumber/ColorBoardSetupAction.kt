package com.ixtafen.colorbynumber

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.nopaint.ColorView
import com.ixtafen.nopaint.PaintView

internal class ColorBoardSetupAction(private val activity: ColorActivity,
                                     private val changeColors: MutableMap<Int, Int>,
                                     private val doneColors: MutableSet<Int>
) : () -> Unit {

    /**
     * Adapter state is built here, off the UI block. The current color counts as filled when the
     * first default color is already done.
     */
    override fun invoke() {
        val colors = activity.findViewById<PaintView>(R.id.colorView).defaultColors
        activity.currentColorFilled = doneColors.contains(colors[0])
        activity.circleAdapter = ColorActivity.CircleAdapter(activity, colors, changeColors, doneColors)
        // View changes are posted to the UI thread. loadThread is cleared right after posting,
        // before this block has run.
        activity.runOnUiThread {
            activity.updateHintUi()
            val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = activity.circleAdapter
            // Water level is the filled fraction, e.g. 30 of 120 regions gives 0.25.
            activity.findViewById<WaveView>(R.id.waveView).waterLevelRatio =
                activity.findViewById<PaintView>(R.id.colorView).fillCount.toFloat() /
                        activity.findViewById<ColorView>(R.id._colorView).lookupInfos.size
            activity.findViewById<LoadingView>(R.id.progress).visibility = View.GONE
            activity.findViewById<InterceptConstraintLayout>(R.id.interceptLayout).isIntercept = false
            activity.findViewById<PaintView>(R.id.colorView).setListener(activity)
            // Fitting to the screen is only flagged after 600 ms.
            activity.handler.postDelayed({
                activity.fitScreenPending = true
            }, 600)
            if (ColorActivity.isSoundEnabled(activity)) {
                whenMusicReady { ColorActivity.getPlayer(activity)?.start() }
            }
            if (!activity.finishShown) {
                activity.showDoneIfComplete()
            }
        }
        activity.loadThread = null
    }
}

/**
 * Runs the block that starts the background music. The player is always prepared synchronously
 * (MediaPlayer.create, or prepare after a new data source), so it is ready at once.
 */
internal fun whenMusicReady(block: () -> Unit) = block()
