/*
 * Robolectric tests drive the browse screens: MoreActivity's pager under its EXTRA_NAME, the
 * themes list leading to one theme's works and on to the colouring screen, the four-step tutorial,
 * and the bundled privacy and terms pages. BrowseCatalog.load first brings the database to the
 * synced sample catalog. Screens opened through BrowseCatalog.open are ended after each test.
 * Started screens are read back as intents rather than launched.
 */
package com.ixtafen.colorbynumber

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.ixtafen.colorbynumber.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 14, 15 and 17: MoreActivity, ThemesActivity, ThemeActivity, the tutorial, privacy and terms. */
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {

    private val dao get() = BrowseCatalog.dao

    /**
     * Runs after every test, so no screen opened by one test still hears another test's
     * broadcasts.
     */
    @After
    fun closeScreens() = BrowseCatalog.closeAll()

    /**
     * Passes once the adapter holds exactly items rows and the last row is bound, so a click on
     * any position finds a view holder.
     */
    private fun shown(list: RecyclerView, items: Int) =
        assertTrue(Host.waitFor(10) { list.adapter!!.itemCount == items && list.findViewHolderForAdapterPosition(items - 1) != null })

    @Test
    fun morePagerFollowsItsExtras() {
        BrowseCatalog.load()
        // EXTRA_NAME names the page to show: Animals is the fourth title, at index 3.
        val more = Robolectric.buildActivity(MoreActivity::class.java,
            Intent(Host.context, MoreActivity::class.java).putExtra("EXTRA_NAME", "Animals")).setup()
        val pager = more.get().findViewById<ViewPager>(R.id.viewPager)
        assertEquals(listOf("New", "Themes", "Featured", "Animals"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals(3, pager.currentItem)
        // newIntent reaches the screen that is already open, and THEME_NAME selects the Themes
        // page, at index 1.
        more.newIntent(Intent(Host.context, MoreActivity::class.java).putExtra("EXTRA_NAME", "THEME_NAME"))
        assertEquals(1, pager.currentItem)
        // An unknown name leaves the pager on page 1, the page it was already showing.
        more.newIntent(Intent(Host.context, MoreActivity::class.java).putExtra("EXTRA_NAME", "Nothing"))
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun themesListOpensAThemeWhoseWorksOpen() {
        BrowseCatalog.load()
        val themes = BrowseCatalog.open(ThemesActivity::class.java)
        val list = themes.findViewById<RecyclerView>(R.id.recyclerView)
        // The sample catalog has two themes, and position 1 is Ocean Life.
        shown(list, 2)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val open = BrowseCatalog.started()!!
        assertEquals(ThemeActivity::class.java.name, open.component!!.className)

        // The captured intent is replayed, so ThemeActivity receives the extras the list put in
        // it.
        val theme = BrowseCatalog.open(ThemeActivity::class.java, open)
        assertEquals("Ocean Life", theme.findViewById<TextView>(R.id.name).text.toString())
        val works = theme.findViewById<RecyclerView>(R.id.recyclerView)
        shown(works, 2)
        // shell (newest) and fish, both free: a tap opens the colouring screen.
        works.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // EXTRA_ID carries the work's row id; the default of -1 would show that it is missing.
        assertEquals(dao.findByName("fish")!!.id, BrowseCatalog.started()!!.getLongExtra("EXTRA_ID", -1))
        // Coloured and saved, the work offers the work dialog the next time.
        val snapshot = java.io.File(Host.context.filesDir, "fish.png").apply { writeBytes(ByteArray(8)) }
        // A non-null snapshotPath marks the work as saved.
        dao.update(dao.findByName("fish")!!.apply { snapshotPath = snapshot.path })
        // Lets two seconds pass, so the update can reach the list before the second tap.
        Host.waitFor(2) { false }
        works.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Only the work dialog is expected to have a continue_ button.
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.continue_) != null)
        dialog.findViewById<View>(R.id.continue_).performClick()
        // Continue dismisses the dialog and then opens the same work by id.
        assertFalse(dialog.isShowing)
        assertEquals(dao.findByName("fish")!!.id, BrowseCatalog.started()!!.getLongExtra("EXTRA_ID", -1))
    }

    @Test
    fun tutorialPlaysFourStepsThenFinishes() {
        // The tutorial needs no catalog, so BrowseCatalog.load is skipped.
        val tutorial = BrowseCatalog.open(TutorialActivity::class.java)
        val next = tutorial.findViewById<TextView>(R.id.next)
        for (step in 1..4) {
            assertEquals("Step $step", tutorial.findViewById<TextView>(R.id.stepTitle).text.toString())
            // The animation shows after 0.8 s, the button after 4.8 s.
            assertEquals(View.INVISIBLE, next.visibility)
            assertTrue(Host.waitFor(10) { next.visibility == View.VISIBLE })
            // A non-null composition means the step's animation file loaded.
            assertTrue(tutorial.findViewById<LottieAnimationView>(R.id.animationView).composition != null)
            next.performClick()
        }
        // The fourth click finishes the screen instead of showing a fifth step.
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun privacyAndTermsShowTheirBundledPages() {
        for ((screen, page) in listOf(PrivateActivity::class.java to "privacypolicy", TermsActivity::class.java to "termsofservice")) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            // lastLoadedUrl is what the WebView shadow recorded from loadUrl; nothing is rendered.
            val url = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            assertEquals("file:///android_asset/html/$page.html", url)
            // The check for <body only confirms the bundled asset behind that URL is an HTML file.
            assertTrue(activity.assets.open("html/$page.html").bufferedReader().readText().contains("<body"))
        }
    }
}
