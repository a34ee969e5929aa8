/*
 * Shows the user's works in a tabbed two-page pager, with one grid per page. Page 0 lists the
 * user's own works and page 1 the liked ones, each read from the database as LiveData. Each page's
 * WorkAdapter is recorded in the fragment, because it observes with the activity's lifecycle and
 * has to be detached explicitly in onDestroyView. The adapter shows one full-width placeholder
 * item when its list is empty and otherwise applies updates with DiffUtil. Click, unlike and
 * delete actions set flags that the next LiveData delivery reads to decide whether to evict a
 * cached thumbnail and whether to scroll to the top.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.isConfigExist
import com.ixtafen.colorbynumber.data.showWorkDialog
import com.ixtafen.colorbynumber.data.simpleColorMap
import com.ixtafen.colorbynumber.data.uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.material.tabs.TabLayout

class GalleryFragment: Fragment() {

    /**
     * Filled by the pager as pages are instantiated, so every adapter can stop observing when the
     * view is destroyed.
     */
    private val adapters = ArrayList<WorkAdapter>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onDestroyView() {
        for (adapter in adapters) {
            // Observers are registered against the activity, which outlives this view, so they
            // would otherwise keep receiving updates.
            adapter.stopObserving()
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.setting).setOnClickListener {
            startActivity(Intent(activity, SettingActivity::class.java))
        }

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = GalleryPagerAdapter(this)
        // The tab titles come from the pager adapter's getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))
    }

    /**
     * The activity parameter defaults to the host activity, so the host must be an
     * AppCompatActivity or construction fails on the cast.
     */
    private class GalleryPagerAdapter(private val fragment: GalleryFragment, private val activity: AppCompatActivity = fragment.activity as AppCompatActivity): PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * Fixed pages: position 0 holds the user's works and position 1 holds liked works.
         */
        override fun getCount(): Int = 2

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0) activity.getString(R.string.my_work) else activity.getString(R.string.liked)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_gallery_recyclerview, container , false) as RecyclerView
            val spanCount = container.resources.getInteger(R.integer.span_count)
            view.layoutManager = GridLayoutManager(container.context, spanCount).apply {
                // A fresh adapter is created per page, so position 0 is the only one that queries
                // the user's own works.
                spanSizeLookup = GallerySpanSizeLookup(WorkAdapter(activity, position == 0).also { fragment.adapters.add(it) }, spanCount)
            }
            // last() is the adapter just added for the span lookup, so the grid and the lookup
            // share one adapter.
            view.adapter = fragment.adapters.last()
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // The page key returned by instantiateItem is the RecyclerView itself, so identity is
            // plain equality.
            return obj == view
        }

        class GallerySpanSizeLookup(private val adapter: WorkAdapter, private val spanCount: Int): GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Every position gets the same span, so the single placeholder fills a whole row
                // while real items take one column each.
                return adapter.spanSizeFor(spanCount)
            }
        }
    }

    /**
     * Also observes its own LiveData and feeds every delivered list through updateWorks.
     */
    private class WorkAdapter(activity: AppCompatActivity, private val myWorks: Boolean): RecyclerView.Adapter<WorkAdapter.WorkViewHolder>(), Observer<List<Work>> {
        class WorkViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val thumbnail: ImageView = itemView.findViewById(R.id.im)
            val badge: ImageView = itemView.findViewById(R.id.badge)
            val waveView: WaveView? = itemView.findViewById(R.id.waveView)
            val waveContainer: View? = itemView.findViewById(R.id.waveViewContainer)
            val percentText: TextView? = itemView.findViewById(R.id.percent)
        }

        /**
         * When true the adapter exposes exactly one item of emptyViewType and ignores works.
         */
        private var showEmptyState = false
        private var recyclerView: RecyclerView? = null
        /**
         * Set just before an update this adapter causes itself, so that update does not jump back
         * to the top.
         */
        var skipScroll = false
        private val worksLiveData: LiveData<List<Work>> = if (myWorks) {
            AppDatabase.getInstance(activity).workDao().getMyWorks()
        } else {
            AppDatabase.getInstance(activity).workDao().getLikedWorks()
        }
        /**
         * Must differ from the default view type 0 returned by super.getItemViewType.
         */
        private val emptyViewType = 1000
        var works: List<Work> = ArrayList()

        init {
            // Any list the LiveData already holds arrives through onChanged once the activity is
            // at least started.
            worksLiveData.observe(activity, this)
        }

        /**
         * 在Fragment onDestroyView时调用, 确保Adapter被正确释放
         */
        fun stopObserving() {
            worksLiveData.removeObserver(this)
        }

        /**
         * 计算多列显示时该Item占列数
         *
         * @param spanCount 总列数
         * @return 单个Item所占列数, 数据为空时返回spanCount, 否则返回1
         */
        fun spanSizeFor(spanCount: Int): Int {
            return if (showEmptyState) spanCount else 1
        }

        override fun onBindViewHolder(holder: WorkViewHolder, position: Int) {
            // 空状态
            if (showEmptyState) return

            val context = holder.itemView.context
            val work = works[position]

            holder.thumbnail.setImageURI(work.uri())
            // The badge is only shown on the liked page.
            holder.badge.visibility = if (myWorks) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener {
                // adapterPosition is read at click time, so the recorded index matches the current
                // list even after earlier inserts or removals.
                clickedPosition = holder.adapterPosition
                showWorkOptions(context, holder.adapterPosition)
            }

            // show progress
            holder.waveContainer?.visibility = View.GONE
            // Progress is only computed for works whose config is not an http URI, whose
            // operateOrder is non-empty and whose config exists.
            if (!work.configUri!!.startsWith("http") && !TextUtils.isEmpty(work.operateOrder) && work.isConfigExist(context)) {
                var colorCount: Int
                work.id!!.apply {
                    val cache = colorCountCache
                    // The color count is cached per work id, so simpleColorMap is computed once
                    // per work for the adapter's lifetime.
                    colorCount = if (cache.containsKey(this)) {
                        cache[this]!!
                    } else {
                        val simpleColorMap = work.simpleColorMap(context)
                        val i = simpleColorMap.size
                        colorCountCache[this] = i
                        i
                    }
                }

                // The ratio is the number of comma-separated entries over the color count. For
                // example, "3,7,12" with 12 colors gives 0.25 and shows "25%". Zero colors gives
                // Infinity, so the wave stays hidden.
                val ratio = work.operateOrder!!.split(",").size.toFloat() / colorCount

                // A ratio of 1 or more counts as finished, and the wave container stays hidden.
                if (ratio < 1) {
                    holder.waveView?.waterLevelRatio = ratio
                    // toInt truncates, so 0.999 shows as 99%.
                    holder.percentText?.text = "${(ratio * 100).toInt()}%"
                    holder.waveContainer?.visibility = View.VISIBLE
                }
            }

            if (!myWorks) {
                holder.itemView.setOnLongClickListener {
                    AlertDialog.Builder(context)
                        .setTitle(R.string.remove_liked)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            works[holder.adapterPosition].liked = false
                            works[holder.adapterPosition].updatedAt = System.currentTimeMillis()
                            // The database write triggers a LiveData update, so no thumbnail is
                            // evicted and the scroll position is kept.
                            clickedPosition = -1
                            skipScroll = true
                            val workDao = AppDatabase.getInstance(context).workDao()
                            workDao.update(works[holder.adapterPosition])
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                    true
                }
            }
        }

        /**
         * 记录最近点击的Item位置, 下次数据更新时清除其图片缓存
         */
        var clickedPosition = -1

        /**
         * LiveData delivers on the main thread, so diffing and notifying happen there.
         */
        override fun onChanged(t: List<Work>?) {
            updateWorks(t)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
            val res = if (viewType == emptyViewType) {
                // Each page has its own empty-state layout.
                if (myWorks) R.layout.item_empty_work else R.layout.item_empty_liked
            } else {
                R.layout.item_gallery
            }
            return WorkViewHolder(LayoutInflater.from(parent.context).inflate(res, parent, false))
        }

        /**
         * The placeholder counts as one item, so an empty list still renders something.
         */
        override fun getItemCount(): Int = if (showEmptyState) 1 else works.size

        override fun getItemViewType(position: Int): Int {
            return if (showEmptyState) emptyViewType else super.getItemViewType(position)
        }

        fun showWorkOptions(context: Context, position: Int) {
            // Guards against RecyclerView.NO_POSITION (-1) and against stale indexes from a list
            // that has changed.
            if (position < 0 || position >= works.size) {
                return
            }
            val work = works[position]
            showWorkDialog(context, work, fromLike = !myWorks, hasCopy = myWorks) { id ->
                if (id == R.id.delete) {
                    // A deletion produces the next update, which should neither scroll nor evict
                    // by an index that no longer matches.
                    skipScroll = true
                    clickedPosition = -1
                }
            }
        }

        /**
         * 更新数据, 使用Diff局部刷新
         */
        fun updateWorks(newList: List<Work>?) {
            // remove cache
            if (clickedPosition >= 0 && works.isNotEmpty()) {
                // The clicked work may have been edited, so its thumbnail is dropped from Fresco's
                // cache and reloaded on rebind.
                Fresco.getImagePipeline().evictFromCache(works[clickedPosition].uri())
                clickedPosition = -1
            }
            // works is left unchanged here. The placeholder alone is shown until a non-empty list
            // arrives.
            if (newList == null || newList.isEmpty()) {
                showEmptyState = true
                notifyDataSetChanged()
            } else if (showEmptyState) {
                // Leaving the placeholder changes the item count and view type too, so no diff.
                showEmptyState = false
                works = newList
                notifyDataSetChanged()
            } else {
                showEmptyState = false
                // The callback reads works as the old list, so works must not be reassigned until
                // the diff is computed. Moves are detected.
                val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = works.size
                    override fun getNewListSize(): Int = newList.size

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return works[oldItemPosition].id == newList[newItemPosition].id
                    }

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return works[oldItemPosition] == newList[newItemPosition]
                    }

                }, true)
                works = newList
                // Dispatched after works is replaced, so rebinds triggered by the diff read the
                // new list.
                diffResult.dispatchUpdatesTo(this)

                // 自动滚动到第一个
                if (!skipScroll) {
                    // Does nothing while the adapter is detached, because recyclerView is then
                    // null.
                    recyclerView?.scrollToPosition(0)
                }

                // Cleared after each diffed update, so a flag set by unlike or delete skips only
                // one scroll.
                skipScroll = false
            }
        }

        /**
         * Keyed by work id and never trimmed. It lives only as long as the adapter.
         */
        private val colorCountCache = LinkedHashMap<Long, Int>()

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            this.recyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            this.recyclerView = null
        }
    }

}
