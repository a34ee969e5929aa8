/*
 * Drives the gallery tab through real screens on the sample catalog. Each test loads the catalog,
 * marks works liked, gives the fish a fetched data zip, an operate order and a snapshot file, and
 * then opens the main screen on the gallery. It then taps rows on the pager's two pages (page 0 My
 * works, page 1 Liked). The outcome of each dialog is checked in the DAO and in the intent last
 * started. The screens BrowseCatalog opened are closed after every test, so none is left open for
 * the next.
 */
package com.ixtafen.colorbynumber

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.simpleColorMap
import com.ixtafen.colorbynumber.data.workDataDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** Job 6: the gallery's My works and Liked pages and the work dialog. */
@RunWith(RobolectricTestRunner::class)
class GalleryFragmentTest {

    /**
     * A getter, so every use reads BrowseCatalog.dao again instead of keeping one from
     * construction.
     */
    private val dao get() = BrowseCatalog.dao

    @After
    fun closeScreens() = BrowseCatalog.closeAll()

    /**
     * Clicks a button of the latest dialog, which must be an AlertDialog or the cast throws. The
     * condition never holds, so it then always runs the main looper for the full second, letting
     * the click's work settle.
     */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        Host.waitFor(1) { false }
    }

    /** The fish started (its zip fetched as the colouring screen does) with [done] colours filled, [liked] liked; the gallery open. */
    private fun galleryWithFish(vararg liked: String, done: (Work) -> Int): View {
        // The catalog must be loaded first: the !! lookups by name below throw for any name it
        // lacks.
        BrowseCatalog.load()
        liked.forEach { dao.update(dao.findByName(it)!!.apply { this.liked = true }) }
        val fish = dao.findByName("fish")!!
        // Copies the fish's served config zip into workDataDir under the name "fish", then points
        // configUri at the entry inside that local copy.
        URL(fish.configUri).openStream().use { input -> File(workDataDir(Host.context), "fish").outputStream().use { input.copyTo(it) } }
        fish.configUri = "zip:/fish.csv"
        // Only the path of this 8-byte file matters: a non-null snapshotPath is what the asserts
        // below count as a work of My works.
        val snapshot = File(Host.context.filesDir, "fish.png").apply { writeBytes(ByteArray(8)) }
        // For example, done = 3 gives operateOrder "1,2,3" and done = 1 gives "1"; the lambda
        // receives the fish so it can size the list from the work itself.
        dao.update(fish.apply { operateOrder = (1..done(fish)).joinToString(","); snapshotPath = snapshot.path })
        val main = BrowseCatalog.open(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.gallery
        // Lets the gallery fragment attach before its view is read below.
        Host.waitFor(1) { false }
        return main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    }

    @Test
    fun myWorksAndLikedWithTheWorkDialog() {
        // Only the cat is liked, and one of the fish's colours is done.
        val gallery = galleryWithFish("cat") { 1 }
        val pager = gallery.findViewById<ViewPager>(R.id.viewPager)
        var mine = BrowseCatalog.page(pager, 0, 1).findViewHolderForAdapterPosition(0)!!.itemView
        // Progress wave: one of the fish's colours is done.
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.waveViewContainer).visibility)
        // The pattern takes 1% to 99% only, so a partly done work shows neither 0% nor 100%.
        assertTrue(mine.findViewById<TextView>(R.id.percent).text.matches(Regex("[1-9][0-9]?%")))

        // New copy: a second fish appears in My works, the colouring screen opens on the work.
        mine.performClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.new_).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(ColorActivity::class.java.name, BrowseCatalog.started()!!.component!!.className)
        // Both fish, the original and the new copy, now have a snapshot path.
        assertEquals(2, dao.getAll().count { it.name == "fish" && it.snapshotPath != null })
        // Asked again with 2, matching the two fish counted just above.
        mine = BrowseCatalog.page(pager, 0, 2).findViewHolderForAdapterPosition(0)!!.itemView

        // Delete (after a confirmation): one fish is left.
        mine.performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.delete).performClick()
        // Delete only takes effect after the confirmation's positive button.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        assertEquals(1, dao.getAll().count { it.name == "fish" && it.snapshotPath != null })
        BrowseCatalog.page(pager, 0, 1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().apply { findViewById<View>(R.id.close).performClick(); assertFalse(isShowing) }

        // Liked: a long press removes the like, and the page shows its empty state.
        BrowseCatalog.page(pager, 1, 1).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(dao.findByName("cat")!!.liked)
        val liked = BrowseCatalog.page(pager, 1, 1)
        // Also holds when no row exists at position 0, because the safe-call chain then yields
        // null.
        assertTrue(Host.waitFor(5) { liked.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.waveViewContainer) == null })

        gallery.findViewById<View>(R.id.setting).performClick()
        assertEquals(SettingActivity::class.java.name, BrowseCatalog.started()!!.component!!.className)
    }

    @Test
    fun anEmptyPageShowsAWorkLikedWhileItIsOpen() {
        // The Liked page is opened while no work is liked, then the cat is liked in the database
        // behind it; the row must show up without reopening the page.
        val pager = galleryWithFish { 1 }.findViewById<ViewPager>(R.id.viewPager)
        BrowseCatalog.page(pager, 1, 1)
        dao.update(dao.findByName("cat")!!.apply { liked = true })
        val liked = BrowseCatalog.page(pager, 1, 1)
        assertTrue(Host.waitFor(5) { liked.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.waveViewContainer) != null })
    }

    @Test
    fun finishedWorkOffersShareAndItsLikeIsRemovedAlone() {
        // Fills as many colours as the fish's colour map holds, so the work counts as finished;
        // the fish is also the only liked work.
        val gallery = galleryWithFish("fish") { it.simpleColorMap(Host.context).size }
        val pager = gallery.findViewById<ViewPager>(R.id.viewPager)
        val mine = BrowseCatalog.page(pager, 0, 1).findViewHolderForAdapterPosition(0)!!.itemView
        // A finished work hides its progress wave.
        assertEquals(View.GONE, mine.findViewById<View>(R.id.waveViewContainer).visibility)
        mine.performClick()
        Host.waitFor(1) { false }
        val finished = ShadowDialog.getLatestDialog()
        // On Robolectric's 320dp-wide screen every button shows whole.
        assertTrue(listOf(R.id.new_, R.id.share, R.id.delete, R.id.continue_).map { finished.findViewById<View>(it) }
            .all { val r = Rect(); it.getGlobalVisibleRect(r) && r.width() == it.width && it.width >= it.minimumWidth })
        finished.findViewById<View>(R.id.share).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        BrowseCatalog.started()!!.apply { assertEquals(ShareActivity::class.java.name, component!!.className) }

        // From Liked the dialog makes no copy, and its delete only takes the like away.
        BrowseCatalog.page(pager, 1, 1).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Opened from Liked, the dialog hides New, so no copy can be made.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.new_).visibility)
        dialog.findViewById<View>(R.id.delete).performClick()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        // The row survives with its snapshot; only the like is gone.
        dao.findByName("fish")!!.apply { assertFalse(liked); assertTrue(snapshotPath != null) }
    }
}
