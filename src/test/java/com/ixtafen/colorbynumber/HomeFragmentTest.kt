package com.ixtafen.colorbynumber

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ixtafen.colorbynumber.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 4 and 5: the home banners and the catalog pager, on the sample catalog. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val dao get() = BrowseCatalog.dao

    @After
    fun closeScreens() = BrowseCatalog.closeAll()

    private fun home(): MainActivity {
        BrowseCatalog.load()
        return BrowseCatalog.open(MainActivity::class.java)
    }

    private fun started() = BrowseCatalog.started()

    @Test
    fun bannersShowNewThemeAndFeaturedAndLoop() {
        val main = home()
        val banner = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The featured work arrives after the new-theme banner: then the two banners loop.
        assertTrue(Host.waitFor(10) { banner.adapter!!.itemCount == Int.MAX_VALUE && banner.childCount > 0 })
        val layout = banner.layoutManager as LinearLayoutManager
        val start = layout.findFirstVisibleItemPosition()
        assertTrue(start > 1_000_000)
        val first = layout.findViewByPosition(start)!!
        assertEquals("Garden", first.findViewById<android.widget.TextView>(R.id.name).text.toString())
        // The auto-scroll moves on by itself (its timer ticks every 8 s) to the featured banner.
        assertTrue(Host.waitFor(20) { layout.findFirstCompletelyVisibleItemPosition() == start + 1 })
        layout.findViewByPosition(start + 1)!!.performClick()
        // The featured work of the day is free: it opens at once.
        assertEquals(dao.findByName("star")!!.id, started()!!.getLongExtra("EXTRA_ID", -1))
    }

    @Test
    fun catalogPagerOpensUnlocksAndLikes() {
        val main = home()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("All", "Featured", "Themes", "Animals"),
            (0 until tabs.tabCount).map { pager.adapter!!.getPageTitle(it).toString() })
        BrowseCatalog.page(pager, 1, 1)

        // The picker lists the themes; a tap opens the theme's page.
        BrowseCatalog.page(pager, 2, 2).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val theme = started()!!
        assertEquals(ThemeActivity::class.java.name, theme.component!!.className)
        assertEquals("Garden", AppDatabase.getInstance(Host.context).themeDao().findById(theme.getLongExtra("EXTRA_ID", 0)).name)

        // All: star, bird, cat (newest first), every one locked behind a video.
        val all = BrowseCatalog.page(pager, 0, 3)
        val bird = all.findViewHolderForAdapterPosition(1)!!.itemView
        bird.performLongClick()
        assertTrue(dao.findByName("bird")!!.liked)
        assertEquals(View.VISIBLE, bird.findViewById<View>(R.id.animationView).visibility)
        Host.waitFor(1) { false }
        bird.performLongClick()
        assertFalse(dao.findByName("bird")!!.liked)

        // A locked work asks to unlock; the watched video opens it.
        all.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val unlock = ShadowDialog.getLatestDialog()
        assertTrue(unlock.isShowing)
        unlock.findViewById<View>(R.id.watchAd).performClick()
        assertFalse(unlock.isShowing)
        assertTrue(Host.waitFor(5) { shadowOf(Host.context as android.app.Application).peekNextStartedActivity() != null })
        val color = started()!!
        assertEquals(ColorActivity::class.java.name, color.component!!.className)
        assertEquals(dao.findByName("cat")!!.id, color.getLongExtra("EXTRA_ID", -1))
    }
}
