/*
 * Shows a LiveData list of works and receives each emission through onChanged, which passes
 * non-null lists to updateWorks. Clicks and long clicks set state that the next emission consumes.
 * A click records selectedPosition and resetSelection, so only that row is refreshed and its
 * cached image may be evicted. A long click sets skipNextNotify, so the database save it triggers
 * skips one full refresh. Binding derives badge visibility and level from subscription, access
 * flag and rewarded video availability, and release removes the observer added in init.
 */
package com.ixtafen.colorbynumber

import android.os.SystemClock
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.showUnlockDialog
import com.ixtafen.colorbynumber.data.showWorkDialog
import com.ixtafen.colorbynumber.data.uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.yifants.sdk.SDKAgent
import java.util.concurrent.CopyOnWriteArraySet

abstract class WorkListAdapter<VH : WorkListAdapter.WorkViewHolder>(
        private val activity: AppCompatActivity,
        private val liveWorks: LiveData<List<Work>>,
        private val trackRecent: Boolean = false,
        private val showPadding: Boolean = false) : RecyclerView.Adapter<VH>(), Observer<List<Work>> {
    companion object {
        /**
         * Shared by all instances; holds the first nine names of the latest list of at least nine
         * works seen by an adapter with trackRecent.
         */
        private val recentWorkNames = CopyOnWriteArraySet<String>()
    }

    private var oddCount: Boolean = false
    private var skipNextNotify = false
    private var works: List<Work> = mutableListOf()
    /**
     * -1 means no row is waiting for a targeted refresh.
     */
    private var selectedPosition = -1
    private var keepCache = false
    /**
     * When false, updateWorks keeps selectedPosition after use, so later emissions refresh the
     * same row again.
     */
    private var resetSelection = true
    var selectedWork: Work? = null

    init {
        liveWorks.observe(activity, this@WorkListAdapter)
    }

    private val placementId = "freeart"
    private var lastVideoCheck = 0L

    private var hasVideoCached = false

    // Video availability is re-queried at most every 3 seconds
    private val hasVideo get() = if (SystemClock.elapsedRealtime() - lastVideoCheck < 3_000) hasVideoCached else {
        hasVideoCached = SDKAgent.hasVideo(placementId)
        lastVideoCheck = SystemClock.elapsedRealtime()
        hasVideoCached
    }

    private fun updateWorks(newWorks: List<Work>) {
        // When PrefsUtils.lastWorkName equals a shown work's name, that work's cached image is
        // evicted and its row rebound.
        if (PrefsUtils.lastWorkName.isNotEmpty()) {
            works.forEachIndexed { index, work ->
                if (PrefsUtils.lastWorkName == work.name) {
                    Fresco.getImagePipeline().evictFromCache(work.uri)
                    notifyItemChanged(index)
                }
            }
        }
        // The whole list is swapped but only the selected row is notified. Eviction uses the old
        // list's uri at that index, and only when the new entry has an operateOrder.
        if (selectedPosition >= 0) {
            if (!keepCache && selectedPosition < newWorks.size && newWorks[selectedPosition].operateOrder != null) {
                Fresco.getImagePipeline().evictFromCache(works[selectedPosition].uri)
            }
            works = newWorks
            notifyItemChanged(selectedPosition)
            if (resetSelection) selectedPosition = -1
        } else {
            works = newWorks
            // The flag suppresses one full refresh only on this branch; with a pending selection
            // it stays set until an emission reaches here.
            if (!skipNextNotify) notifyDataSetChanged()
            skipNextNotify = false
        }
        // Lists shorter than nine leave the previous recent set unchanged.
        if (trackRecent && newWorks.size >= 9) {
            recentWorkNames.clear()
            recentWorkNames += newWorks.take(9).map(Work::name)
        }
    }

    fun release() {
        liveWorks.removeObserver(this)
    }

    override fun getItemCount(): Int {
        // Example: 7 works with showPadding give 8 items, and position 7 is the blank padding row.
        oddCount = works.size % 2 != 0
        return if (showPadding && oddCount) works.size + 1 else works.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The padding row after an odd count has no work and stays blank.
        holder.itemView.visibility = if (position < works.size) VISIBLE else View.INVISIBLE
        if (position >= works.size) return
        val work = works[position]
        val menStore = VipManager.getStore(activity)
        val subscribed = menStore.isSubscribed
        val isPadding = ItemUtils.isPaddingItem(work, position)
        holder.badge.visibility = if (subscribed || work.accessFlag == 0 || isPadding) GONE else VISIBLE
        // Level is 2 only when unsubscribed, accessFlag is 2 and the cached check finds a video;
        // every other case gives 1.
        val level = when {
            subscribed || work.accessFlag == 1 -> 1
            work.accessFlag != 2 -> 1
            hasVideo -> 2
            else -> 1
        }
        holder.badge.setImageLevel(level)
        holder.itemView.setOnClickListener(WorkClickListener(subscribed, work, isPadding, position))
        PrefsUtils.loadImage(holder.image, work.uri)

        holder.animationView.visibility = if (work.liked) VISIBLE else GONE
        if (work.liked) {
            holder.animationView.setImageResource(R.drawable.collect)
        }

        // Toggles liked and stamps updatedAt before saving; createdAt then differs from updatedAt,
        // so the new badge no longer shows.
        holder.itemView.setOnLongClickListener {
            holder.animationView.visibility = VISIBLE
            holder.animationView.setAnimation(if (work.liked) {
                holder.animationView.setImageDrawable(null)
                "lottie/uncollect/data.json"
            } else {
                "lottie/collect/data.json"
            })
            holder.animationView.playAnimation()
            work.liked = !work.liked
            work.updatedAt = System.currentTimeMillis()
            // The save re-emits the list; this keeps that emission from rebinding every row while
            // the animation plays.
            skipNextNotify = true
            AppDatabase.getInstance(activity).workDao().update(work)
            true
        }

        holder.badgeNew.visibility = if (work.name in recentWorkNames && work.createdAt == work.updatedAt) VISIBLE else GONE
    }

    private inner class WorkClickListener(private val subscribed: Boolean,
                                          private val work: Work,
                                          private val isPadding: Boolean,
                                          private val position: Int): View.OnClickListener {
        override fun onClick(v: View) {
            // Subscribed, free and padding works open. A locked work needs a fresh, uncached video
            // check to get the unlock dialog; otherwise the subscribe screen opens.
            if (subscribed || work.accessFlag == 0 || isPadding) {
                selectedWork = null
                selectedPosition = position
                PrefsUtils.lastWorkName = ""
                // Without a saved snapshot the work opens directly; with one, a dialog asks first.
                if (work.snapshotPath == null) {
                    ColorActivity.openWorkItem(activity, work)
                } else {
                    showWorkDialog(activity, work, false) { which ->
                        if (which == R.id.new_) {
                            // Choosing new_ keeps the selection across emissions; any other choice
                            // lets the next emission clear it.
                            selectedPosition = position
                            resetSelection = false
                        } else {
                            resetSelection = true
                        }
                    }
                }
            } else if (SDKAgent.hasVideo(placementId)) {
                selectedPosition = position
                PrefsUtils.lastWorkName = ""
                // Throws if the work has no id.
                PrefsUtils.lastId = work.id!!
                selectedWork = work
                showUnlockDialog(activity, work)
            } else {
                selectedWork = null
                SubscribeActivity.Launcher.launch(activity)
            }
        }

    }
    override fun onChanged(t: List<Work>?) {
        // Null emissions are ignored.
        if (t != null) {
            updateWorks(t)
        }
    }

    open class WorkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<SimpleDraweeView>(R.id.im)
        /**
         * The layout must contain R.id.badge, or construction throws.
         */
        val badge = itemView.findViewById<ImageView>(R.id.badge)!!
        val animationView = itemView.findViewById<LottieAnimationView>(R.id.animationView)
        val badgeNew = itemView.findViewById<View>(R.id.badgeNew)
    }
}
