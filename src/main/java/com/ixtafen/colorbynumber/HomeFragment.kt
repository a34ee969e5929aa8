/*
 * Builds the home screen from a horizontal banner carousel and a tabbed pager of picture grids,
 * all fed from AppDatabase queries. The banner adapter starts with a latest-theme card and adds a
 * featured card when the featured-work query first reports a work. setupBanner then runs again and
 * wraps the adapter in a LoopingAdapter. A Timer advances the carousel every eight seconds. The
 * timer is cancelled on pause, on drag and on every rebuild, and restarted on resume and after a
 * drag. The pager shows fixed All, Featured and theme-picker pages first, then one grid per theme,
 * and is rebuilt with the Featured page when AppUtil reports a pending refresh.
 */
package com.ixtafen.colorbynumber

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Theme
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.showUnlockDialog
import com.ixtafen.colorbynumber.data.uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import java.util.Timer
import java.util.TimerTask

class HomeFragment : Fragment() {
    /**
     * Category themes loaded in onViewCreated with any "Featured" entry removed; onResume reuses
     * them to rebuild the pager.
     */
    private lateinit var themes: List<Theme>
    /**
     * The only live auto-scroll timer; null whenever auto-scroll is stopped, so cancelAutoScroll
     * can be called any number of times.
     */
    private var autoScrollTimer: Timer? = null
    /**
     * elapsedRealtime of the last automatic scroll, read and written only by AutoScrollAction to
     * space scrolls at least four seconds apart.
     */
    private var lastScrollTime = 0L
    /**
     * Set once setupBanner has run, so onResume does not start auto-scroll before the carousel has
     * an adapter.
     */
    private var bannerReady = false
    /**
     * Receiver for ad-reward broadcasts, registered in onViewCreated and unregistered in
     * onDestroyView.
     */
    private lateinit var rewardReceiver: BroadcastReceiver

    /**
     * Runs on the Timer's own thread; it looks up the carousel through the fragment's view and
     * does nothing once the view is gone.
     */
    private inner class AutoScrollTask : TimerTask() {
        override fun run() {
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { recyclerView ->
                AppUtil.runAction(AutoScrollAction(recyclerView))
            }
        }

        private inner class AutoScrollAction(private val recycler: RecyclerView) : () -> Unit {
            override fun invoke() {
                // The next position is taken from the first visible item, so with the looping
                // adapter the carousel keeps moving forward and never wraps back to zero.
                val current = (recycler.layoutManager as LinearLayoutManager)
                    .findFirstVisibleItemPosition()
                val target = current + 1
                // A scroll is skipped if the last automatic one was under four seconds ago, which
                // spaces scrolls even when several tasks fire close together.
                if (SystemClock.elapsedRealtime() - lastScrollTime > 4_000) {
                    // View.post runs the smooth scroll on the UI thread, whatever thread this
                    // action is invoked on.
                    recycler.post {
                        recycler.smoothScrollToPosition(target)
                    }
                    lastScrollTime = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    private fun cancelAutoScroll() {
        autoScrollTimer?.cancel()
        autoScrollTimer = null
    }

    private fun scheduleAutoScroll() {
        // Any earlier timer is cancelled first, so that only one task drives the carousel.
        cancelAutoScroll()
        val recycler = view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return
        val count = recycler.adapter?.itemCount ?: 0
        // With zero or one banner there is nothing to cycle through, so no timer is started.
        if (count <= 1) {
            return
        }
        val timer = Timer()
        // The first scroll comes eight seconds after scheduling, and further ones follow every
        // eight seconds.
        timer.scheduleAtFixedRate(AutoScrollTask(), 8_000, 8_000)
        autoScrollTimer = timer
    }

    /**
     * The default argument creates a fresh BannerAdapter bound to the view's lifecycle. The
     * re-setup from the data observer passes the same adapter back in.
     */
    private fun setupBanner(activity: AppCompatActivity, bannerAdapter: BannerAdapter = BannerAdapter(activity, viewLifecycleOwner)) {
        cancelAutoScroll()
        val rawCount = bannerAdapter.itemCount
        // The featured banner arrives after the first query, so the banner is set up again then
        // with both banners, which makes it loop.
        if (rawCount <= 1) bannerAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // The observer removes itself before calling setupBanner again, so the second
                // setup, now with two items, does not register another observer or recurse.
                bannerAdapter.unregisterAdapterDataObserver(this)
                if (view != null) setupBanner(activity, bannerAdapter)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            // Only with two or more banners is the adapter wrapped for looping; a single banner is
            // shown as is.
            adapter = if (rawCount > 1) {
                LoopingAdapter(bannerAdapter)
            } else {
                bannerAdapter
            }
            // Clearing the fling listener lets the new PagerSnapHelper attach, since a
            // RecyclerView can hold only one fling listener.
            onFlingListener = null
            // So are the scroll listeners of earlier setups, the old snap helper's among them.
            clearOnScrollListeners()
            PagerSnapHelper().attachToRecyclerView(this)
        }
        if (rawCount > 1) {
            // Start far into the looping range, on the second banner
            val middle = 1073741825
            // The position is rounded down to a multiple of rawCount and then moved one past it.
            // With rawCount 2: 1073741825 % 2 is 1, so the position is 1073741825, which also
            // leaves remainder 1.
            val position = middle - middle % rawCount + 1
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .scrollToPosition(position)
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {

                    // Tracks whether the current scroll started from a user drag, so that settling
                    // after an automatic scroll does not reschedule the timer.
                    private var wasDragging = false

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        when (newState) {
                            RecyclerView.SCROLL_STATE_DRAGGING -> {
                                wasDragging = true
                                // Auto-scroll stops while the user drags the carousel.
                                cancelAutoScroll()
                            }
                            RecyclerView.SCROLL_STATE_SETTLING -> {
                                if (wasDragging) {
                                    wasDragging = false
                                    // When a drag is released and the list settles, a fresh
                                    // eight-second timer starts.
                                    scheduleAutoScroll()
                                }
                            }
                        }
                    }
                })
            scheduleAutoScroll()
        }
        bannerReady = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity() as AppCompatActivity
        // The category list is loaded synchronously on the main thread, before the pager is built.
        themes = AppDatabase.getInstance(activity).themeDao().getCategory()
        var includeFeatured = false
        // The list returned by the DAO is cast to a mutable iterator so that "Featured" entries
        // can be removed in place. Their presence decides whether the pager gets a Featured page.
        val iterator = themes.iterator() as MutableIterator<Theme>
        while (iterator.hasNext()) {
            if (iterator.next().name == "Featured") {
                iterator.remove()
                includeFeatured = true
            }
        }

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = ThemePagerAdapter(activity, themes, includeFeatured)
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        // setupWithViewPager recreates the tabs from the adapter's page titles, so each new tab is
        // given the more_tab custom layout afterwards.
        for (i in 0 until requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount) {
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.setCustomView(R.layout.more_tab)
        }

        // The banner is set up after the pager and before the reward receiver is registered, so
        // bannerReady is already true when onResume runs.
        setupBanner(activity)

        rewardReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent ?: return
                // A missing work id yields -1, which is passed on unchanged.
                val workId = intent.getLongExtra("EXTRA_WORK_ID", -1)
                ColorActivity.openWork(requireActivity(), workId)
                // After opening the rewarded work, the banner is rebuilt with a brand-new
                // BannerAdapter and its own featured-work observer.
                setupBanner(requireActivity() as AppCompatActivity)
            }
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            rewardReceiver,
            IntentFilter("ACTION_AD_REWARD"),
        )
    }

    override fun onDestroyView() {
        // The receiver is unregistered before the view is torn down, so no reward broadcast
        // reaches a fragment without a view.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(rewardReceiver)
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // The timer is stopped while the fragment is not visible and restarted in onResume.
        cancelAutoScroll()
    }

    override fun onResume() {
        super.onResume()
        if (bannerReady) {
            scheduleAutoScroll()
        }
        // The refresh flag is consumed once, and the pager is then rebuilt with the Featured page
        // shown.
        if (AppUtil.isHomeRefreshPending()) {
            AppUtil.setHomeRefreshPending(false)
            val activity = requireActivity() as AppCompatActivity
            // The rebuilt pager always has the Featured page, whatever includeFeatured was when
            // the view was created.
            requireView().findViewById<ViewPager>(R.id.viewPager).adapter = ThemePagerAdapter(activity, themes, true)
            requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
            for (i in 0 until requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount) {
                requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.setCustomView(R.layout.more_tab)
            }
        }
    }

    /**
     * Serves the carousel items and also observes the latest featured work. Each entry in
     * itemTypes is a layout id that serves as both the view type and the layout to inflate.
     */
    private class BannerAdapter(private val activity: AppCompatActivity, owner: LifecycleOwner) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>(), Observer<Work?> {

        private val latestTheme = AppDatabase.getInstance(activity)
            .themeDao().getLatestTheme()

        private var featuredWork: Work? = null
        /**
         * The holder currently showing the featured card, so a new featured work can be loaded
         * into it without a rebind.
         */
        private var featuredHolder: BannerViewHolder? = null

        /**
         * Starts with only the new-theme card; onChanged puts the featured card in front of it.
         */
        private val itemTypes = mutableListOf(R.layout.item_banner_new_theme)

        init {
            // The observation is tied to the owner's lifecycle, so the adapter stops receiving
            // updates when the fragment's view is destroyed.
            AppDatabase.getInstance(activity).workDao().getLatestFeature().observe(owner, this)
        }

        override fun onChanged(work: Work?) {
            if (work == null) return
            val featuredWork = featuredWork
            // The previous featured image is evicted from Fresco's cache only when a featured work
            // was already shown and the new one has an operateOrder.
            if (featuredWork != null && work.operateOrder != null) {
                Fresco.getImagePipeline().evictFromCache(featuredWork.uri())
            }
            this.featuredWork = work
            // The featured type is inserted only once; later updates just swap the work. The
            // notifyDataSetChanged call is what triggers setupBanner's data observer.
            if (itemTypes[0] != R.layout.item_banner_featured) {
                itemTypes.add(0, R.layout.item_banner_featured)
                notifyDataSetChanged()
            }
            val featuredHolder = featuredHolder
            if (featuredHolder != null) {
                AppUtil.loadImage(featuredHolder.imageView!!, work.uri())
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            return BannerViewHolder(view)
        }

        override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
            when (getItemViewType(position)) {
                R.layout.item_banner_new_theme -> {
                    if (latestTheme != null) {
                        AppUtil.loadImage(holder.imageView!!, Uri.parse(latestTheme.themeUri))
                        // Green is the fallback when the theme has no background colour of its
                        // own.
                        var bgColor = Color.parseColor("#3ae16f")
                        if (!latestTheme.bgColor.isNullOrEmpty()) {
                            // The stored colour has no leading "#", so one is prepended before
                            // parsing; the parse goes through AppUtil.runAction.
                            AppUtil.runAction {
                                bgColor = Color.parseColor("#${latestTheme.bgColor}")
                            }
                        }
                        ViewCompat.setBackground(holder.backgroundView!!, BannerBackgroundDrawable(activity, bgColor))
                        // Spaces in the localized theme name become line breaks, so each word sits
                        // on its own line in the banner.
                        holder.titleView?.text = AppUtil.localize(latestTheme.name).replace(" ", "\n")
                        holder.itemView.setOnClickListener {
                            ThemeActivity.launch(activity, latestTheme.id!!)
                        }
                    }
                }
                R.layout.item_banner_featured -> {
                    // Remembered so that onChanged can reload the image, and cleared in
                    // onViewRecycled.
                    featuredHolder = holder
                    // This type is only in itemTypes after onChanged has stored a non-null work.
                    val work = featuredWork!!
                    AppUtil.loadImage(holder.imageView!!, work.uri())
                    val bgColor = ContextCompat.getColor(activity, R.color.yellow)
                    ViewCompat.setBackground(holder.backgroundView!!, BannerBackgroundDrawable(activity, bgColor))
                    holder.itemView.setOnClickListener {
                        // The unlock dialog is shown only when there is no subscription, the
                        // work's accessFlag is non-zero and the work is not recent; in every other
                        // case the work opens directly.
                        if (!AdPurchaseStore.getInstance(activity).isSubscribed() &&
                                work.accessFlag != 0 &&
                                !ContentSyncReceiver.isRecentWork(work)
                        ) {
                            showUnlockDialog(activity, work)
                        } else {
                            ColorActivity.openWorkItem(activity, work)
                        }
                    }
                }
                R.layout.item_banner_unlock_all -> {
                    holder.itemView.setOnClickListener {
                        SubscribeActivity.launch(activity, ref = SubscribeActivity.EntryPoint.TOP_BANNER)
                    }
                }
                R.layout.item_banner_remove_ads -> {
                    holder.itemView.setOnClickListener {
                        (activity as MainActivity).openSubscribePage(SubscribeActivity.EntryPoint.TOP_BANNER)
                    }
                }
            }
        }

        override fun onViewRecycled(holder: BannerViewHolder) {
            // The reference is dropped when the holder is recycled, so later featured updates are
            // not loaded into a view that shows another item.
            if (holder == featuredHolder) {
                featuredHolder = null
            }
            super.onViewRecycled(holder)
        }

        override fun getItemCount() = itemTypes.size

        override fun getItemViewType(position: Int) = itemTypes[position]

        class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: SimpleDraweeView? = itemView.findViewById(R.id.im)
            val titleView: TextView? = itemView.findViewById(R.id.name)
            val backgroundView: View? = itemView.findViewById(R.id.bg)
        }
    }

    private class ThemePickerAdapter(context: Context) : RecyclerView.Adapter<ThemePickerAdapter.ThemeViewHolder>() {
        /**
         * Int.MAX_VALUE is passed as the limit, so the picker lists every theme the query returns.
         */
        private val themes = AppDatabase.getInstance(context).themeDao().getThemes(Int.MAX_VALUE)

        class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val thumbView = itemView.findViewById<ImageView>(R.id.im)
            val nameView = itemView.findViewById<TextView>(R.id.name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_themes_picture, parent, false)
            return ThemeViewHolder(view)
        }

        override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
            val context = holder.itemView.context
            // The listener looks up the theme again at click time, using the position captured at
            // bind time.
            holder.itemView.setOnClickListener {
                val theme = themes[position]
                ThemeActivity.launch(context, theme.id!!)
            }
            val theme = themes[position]
            holder.thumbView.setImageURI(AppUtil.toImageUri(theme.thumbUri))
            holder.nameView.text = AppUtil.localize(theme.name)
        }

        override fun getItemCount() = themes.size
    }

    /**
     * Page layout: with showFeatured, page 0 is All, 1 is Featured, 2 is the theme picker, and the
     * rest are themes; without it, page 0 is All, 1 is the picker, and the rest are themes.
     */
    private class ThemePagerAdapter(
        private val activity: AppCompatActivity,
        private val themes: List<Theme?>,
        private val showFeatured: Boolean,
    ) : PagerAdapter() {

        /**
         * The number of fixed pages before the per-theme pages. With showFeatured and two themes,
         * getCount is 5 and page 3 shows themes[0]; without it, getCount is 4 and page 2 shows
         * themes[0].
         */
        private val extraPageCount = if (showFeatured) 3 else 2
        /**
         * One view pool shared by all the work grids, so cells can be reused across pages; the
         * theme picker page does not use it.
         */
        private val sharedPool = RecyclerView.RecycledViewPool()
        private val isSubscribed = AdPurchaseStore.getInstance(activity).isAdFree()

        /**
         * instantiateItem returns the page view itself as the key, so the match is by identity
         * with the view.
         */
        override fun isViewFromObject(view: View, any: Any) = any == view

        override fun getCount() = themes.size + extraPageCount

        override fun getPageTitle(position: Int) = if (showFeatured) {
            when (position) {
                0 -> activity.getString(R.string.all)
                1 -> activity.getString(R.string.featured)
                2 -> activity.getString(R.string.theme)
                else -> AppUtil.localize(themes[position - extraPageCount]!!.name)
            }
        } else {
            when (position) {
                0 -> activity.getString(R.string.all)
                1 -> activity.getString(R.string.theme)
                else -> AppUtil.localize(themes[position - extraPageCount]!!.name)
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val recycler = LayoutInflater.from(container.context).inflate(
                R.layout.item_more_recyclerview,
                container,
                false
            ) as RecyclerView
            recycler.layoutManager = GridLayoutManager(
                container.context,
                recycler.resources.getInteger(R.integer.span_count)
            )
            // The picker page sits at index 2 with Featured and at index 1 without it.
            if (if (showFeatured) position == 2 else position == 1) {
                recycler.adapter = ThemePickerAdapter(activity)
            } else {
                // Page 1 with Featured queries by the key "Featured"; other theme pages use the
                // theme's keyName. Page 0 gets an empty key, but it loads getAllNew instead.
                val themeKey = if (showFeatured && position == 1) "Featured" else if (position == 0) "" else themes[position - extraPageCount]!!.keyName
                val data = if (position == 0) {
                    AppDatabase.getInstance(recycler.context).workDao().getAllNew()
                } else {
                    AppDatabase.getInstance(recycler.context).workDao().findByKey(themeKey)
                }
                // The third argument is true only on the All page, the only page whose grid is
                // built with showNativeAd.
                recycler.adapter = WorkGridAdapter(activity, data, position == 0)
                recycler.setRecycledViewPool(sharedPool)
            }
            container.addView(recycler)
            return recycler
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            // If the grid's adapter is wrapped in NativeAdWrapperAdapter, it is unwrapped so the
            // inner WorkListAdapter can be released before the page view is removed.
            var adapter = (any as RecyclerView).adapter
            if (adapter is com.ixtafen.nativead.NativeAdWrapperAdapter) {
                adapter = adapter.wrapped
            }
            if (adapter is WorkListAdapter<*>) {
                adapter.release()
            }
            container.removeView(any as View?)
        }
    }

    /**
     * The WorkListAdapter subclass used for every work grid in the pager; it inflates
     * item_more_picture for each cell.
     */
    private class WorkGridAdapter(context: AppCompatActivity, liveData: LiveData<List<Work>>, showNativeAd: Boolean) :
        WorkListAdapter<WorkListAdapter.WorkViewHolder>(context, liveData, showNativeAd) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkListAdapter.WorkViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_more_picture, parent, false)
            return WorkListAdapter.WorkViewHolder(view)
        }
    }
}
