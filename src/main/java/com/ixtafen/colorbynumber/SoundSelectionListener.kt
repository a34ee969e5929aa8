/*
 * Reacts to choices in the sound list. Index 0 turns sound off and resets the shared player, a
 * newly chosen index loads that raw sound into the player and starts it, and choosing the current
 * index again toggles pause and play. The chosen index is saved to preferences unless onReset came
 * first; in that case it is not saved and the view switcher shows its second child.
 */
package com.ixtafen.colorbynumber

import android.widget.ImageButton
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class SoundSelectionListener(
    private val recyclerView: RecyclerView, private val activity: ColorActivity,
    private val indexRef: Ref.IntRef, private val flagRef: Ref.BooleanRef, private val viewSwitcher: ViewSwitcher
) : SelectionCallback {

    private var resetPending = false

    override fun onIndexChanged(index: Int) {
        ColorActivity.setSoundEnabled(activity, index>0)
        activity.findViewById<ImageButton>(R.id.sound).setSelected(index>0)

        if (index == 0) {
            ColorActivity.getPlayer(activity)?.reset()
        } else {
            if(ColorActivity.getPlayer(activity)!=null) {
                // indexRef holds the previously handled index, so a match means the same entry was
                // chosen again.
                if(indexRef.element == index) {
                    if (ColorActivity.getPlayer(activity)!!.isPlaying) {
                        ColorActivity.getPlayer(activity)!!.pause()
                    } else {
                        activity.startSound()
                    }
                }else{
                    ColorActivity.getPlayer(activity)!!.reset()
                    val file = recyclerView.resources.openRawResourceFd(ColorActivity.getSoundIds(activity)[index])
                    ColorActivity.getPlayer(activity)!!.setDataSource(file.fileDescriptor, file.startOffset, file.length)
                    file.close()
                    ColorActivity.getPlayer(activity)!!.prepare()
                    if (ColorActivity.isSoundEnabled(activity)) {
                        activity.startSound()
                    }
                }
            }
        }

        if (!resetPending) {
            ColorActivity.setSoundIndex(activity, index)
        }
        indexRef.element = index
        flagRef.element = resetPending
        viewSwitcher.displayedChild = if (resetPending) 1 else 0
        // Cleared so that a reset affects only the next index change.
        resetPending = false
    }

    override fun onReset() {
        resetPending = true
    }
}
