package com.ixtafen.colorbynumber

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import android.content.Intent
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.resetRemote
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

/** The browse tests' start: the sample catalog synced as the splash does, as a new user sees it. */
object BrowseCatalog {
    val dao get() = AppDatabase.getInstance(Host.context).workDao()

    fun load() {
        Host.startServers()
        if (dao.getAll().isEmpty()) {
            val latch = CountDownLatch(1)
            ContentSyncReceiver.getInstance(Host.context).fetchData(latch)
            assertTrue(Host.waitFor(30) { latch.count == 0L })
        }
        // The database outlives one test in this JVM: undo what an earlier test did as a user.
        dao.getAll().forEach {
            if (it.showInMyWorkOnly) dao.delete(it)
            else if (it.liked || it.snapshotPath != null || !it.configUri!!.startsWith("http"))
                dao.update(it.apply { liked = false; snapshotPath = null; operateOrder = null; resetRemote() })
        }
        // A new process on a device that has been up a while: the colouring screen's double-tap guard is unset.
        ColorActivity::class.java.getDeclaredField("lastLaunchTime").apply { isAccessible = true }.setLong(null, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        AdPurchaseStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // ...and no screen of an earlier test hears its broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        AppUtil.getPrefs(Host.context).edit().putBoolean("policy", false).apply()
    }

    private val screens = mutableListOf<ActivityController<*>>()

    /** Opens a screen as the app would; [closeAll] ends it, so its receivers do not outlive the test. */
    fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().also { screens += it }.get()

    fun closeAll() {
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
    }

    /** Page [index] of [pager] once it shows [items] rows. */
    fun page(pager: ViewPager, index: Int, items: Int): RecyclerView {
        pager.setCurrentItem(index, false)
        lateinit var grid: RecyclerView
        assertTrue("page $index with $items", Host.waitFor(10) {
            (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }
                .firstOrNull { it.left == pager.scrollX && it.width > 0 }?.also { grid = it }
                ?.let { it.adapter!!.itemCount == items && it.findViewHolderForAdapterPosition(items - 1) != null } == true
        })
        return grid
    }

    fun started(): Intent? = shadowOf(Host.context as Application).nextStartedActivity
}
