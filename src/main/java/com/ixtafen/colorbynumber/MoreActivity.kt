/*
 * Shows a tabbed pager of picture grids: page 0 lists new works, page 1 lists themes, and each
 * later page lists the works of one theme category read from the database. onCreate loads the
 * categories once into `themes`. ThemePagerAdapter uses that list for its page count and titles,
 * and selectTabFromIntent uses it to map a name to a page, so category i always sits on page i +
 * 2. Launcher starts the activity with an optional EXTRA_NAME, and onNewIntent stores a new intent
 * and reselects the tab. Pages build their RecyclerViews on demand, and destroyItem releases their
 * work adapters.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Theme
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.nativead.NativeAdWrapperAdapter
import kotlinx.android.synthetic.main.activity_more.*

class MoreActivity : BaseActivity() {

    // start puts name into EXTRA_NAME; null selects no tab, while the marker "THEME_NAME" selects
    // the theme list page rather than a category.
    companion object Launcher {
        fun start(context: Context, name: String? = null) {
            val intent = Intent(context, MoreActivity::class.java)
                    .putExtra("EXTRA_NAME", name)
            context.startActivity(intent)
        }

        fun startTheme(context: Context) {
            start(context, "THEME_NAME")
        }
    }

    // Set in onCreate before the adapter or selectTabFromIntent reads it.
    private lateinit var themes: List<Theme>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_more)
        // Must be read before the pager adapter is built, because the page count and the
        // name-to-page mapping both depend on this list.
        themes = AppDatabase.getInstance(this).themeDao().getCategory()
        viewPager.adapter = ThemePagerAdapter(this, themes)
        tabLayout.setupWithViewPager(viewPager)

        // Runs after setupWithViewPager, so the adapter already exists when currentItem is set.
        selectTabFromIntent()

        // The tabs exist only after setupWithViewPager, so getTabAt is non-null for every index
        // below tabCount; each tab gets the more_tab layout as its view.
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)!!
            tab.setCustomView(R.layout.more_tab)
        }

        configureActivity(false, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Without setIntent, selectTabFromIntent would still read the extra from the intent that
        // first started the activity.
        setIntent(intent)
        selectTabFromIntent()
    }

    // Example: with categories [A, B, C], extra "B" gives index 1 and page 3. An unknown name
    // gives -1 and leaves the page unchanged, and a missing extra returns at once.
    private fun selectTabFromIntent() {
        val extraName = intent.getStringExtra("EXTRA_NAME") ?: return
        if (extraName == "THEME_NAME") {
            viewPager.currentItem = 1
        } else {
            val index = themes.map { it.name }.indexOf(extraName)
            if (index >= 0) viewPager.currentItem = 2 + index
        }
    }

    override fun onBackPressed() {
        // Sets MainActivity's shared flag before the normal back handling finishes this activity.
        MainActivity.setSharedFlag(true)
        super.onBackPressed()
    }

    private class ThemeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.im)
        val name: TextView = itemView.findViewById(R.id.name)
    }

    /**
     * 主题列表的Adapter
     */
    private class ThemeAdapter(context: Context) : RecyclerView.Adapter<ThemeViewHolder>() {

        /**
         * Loaded once at construction, with Int.MAX_VALUE passed as the limit.
         */
        val themes = AppDatabase.getInstance(context).themeDao().getThemes(Int.MAX_VALUE)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_themes_picture,
                    parent, false)
            return ThemeViewHolder(view)
        }

        override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
            val context = holder.itemView.context

            // The lambda reads themes[position] only when tapped, using the position captured at
            // bind time; a theme with a null id throws.
            holder.itemView.setOnClickListener {
                val themeId = themes[position].id ?: throw NullPointerException()
                ThemeActivity.launch(context, themeId)
            }

            val theme = themes[position]

            holder.image.setImageURI(theme.thumbUri.resolveUri())
            holder.name.text = theme.name
        }

        override fun getItemCount(): Int {
            return themes.size
        }

    }

    // Keeps WorkListAdapter's data handling and only supplies the item_more_picture layout for
    // each cell.
    private class ThemeWorkAdapter(context: AppCompatActivity, liveData: LiveData<List<Work>>)
        : WorkListAdapter<WorkListAdapter.WorkViewHolder>(context, liveData) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_more_picture,
                    parent, false)
            return WorkViewHolder(view)
        }
    }

    private class ThemePagerAdapter(private val activity: AppCompatActivity, private val themes: List<Theme>) : PagerAdapter() {

        /**
         * Only the work pages share this pool, so their grids can reuse view holders; the theme
         * page does not join it.
         */
        private val recycledPool = RecyclerView.RecycledViewPool()

        private val showAds = VipManager.getInstance(activity).isAdFree()

        /**
         * Two fixed pages (new works and themes) come before one page per category.
         */
        override fun getCount(): Int {
            return themes.size + 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> activity.getString(R.string.new_)
                1 -> activity.getString(R.string.theme)
                else -> themes[position - 2].name.localize()
            }
        }

        /**
         * instantiateItem returns the RecyclerView itself, so the page key and its view are the
         * same object.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return `object` == view
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val recyclerView = LayoutInflater.from(container.context).inflate(R.layout.item_more_recyclerview, container, false) as RecyclerView

            recyclerView.layoutManager = GridLayoutManager(container.context, recyclerView.resources.getInteger(R.integer.span_count))
            if (position == 1) {
                recyclerView.adapter = ThemeAdapter(activity)
            } else {
                // Page 0 observes all new works, and page n ≥ 2 observes works matching themes[n -
                // 2].keyName; for example, page 4 shows the third category.
                val workLiveData = when (position) {
                    0 -> AppDatabase.getInstance(recyclerView.context).workDao().getAllNew()
                    else -> AppDatabase.getInstance(recyclerView.context).workDao().findByKey(themes[position - 2].keyName)
                }
                recyclerView.adapter = ThemeWorkAdapter(activity, workLiveData)
                recyclerView.setRecycledViewPool(recycledPool)
            }

            container.addView(recyclerView)
            return recyclerView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The adapter may be wrapped by NativeAdWrapperAdapter, so it is unwrapped first and
            // then released if it is a WorkListAdapter. The theme page's ThemeAdapter is neither,
            // so it is only removed.
            var adapter = (`object` as RecyclerView).adapter
            if (adapter is NativeAdWrapperAdapter) {
                adapter = adapter.wrapped
            }
            if (adapter is WorkListAdapter<*>) {
                adapter.release()
            }
            container.removeView(`object` as View)
        }
    }
}
