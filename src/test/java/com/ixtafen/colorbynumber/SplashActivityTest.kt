/*
 * Drives SplashActivity under Robolectric through three starts: a returning install whose
 * version-1 database and preferences get migrated, an offline start that loops on a retry dialog,
 * and a start whose catalog host cannot be reached. Each test starts Host's servers and resets the
 * shared singletons through DataTestSupport, and the reset runs again after the test. Background
 * work is awaited with Host.waitFor polls, and main-looper work is advanced with the shadow
 * looper. The checks then read the started activity, the dialogs on screen and the migrated Room
 * rows.
 */
package com.ixtafen.colorbynumber

import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ixtafen.colorbynumber.DataTestSupport.base
import com.ixtafen.colorbynumber.DataTestSupport.theme
import com.ixtafen.colorbynumber.DataTestSupport.work
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.server.ContentServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * A getter, so every use reads whatever Host.context holds at that moment rather than a value
     * captured when the test object was built.
     */
    private val context get() = Host.context

    @Before
    fun setUp() {
        // The servers start first and the singletons are reset after that; tearDown repeats the
        // reset, so the reset brackets every test.
        Host.startServers()
        DataTestSupport.freshSingletons()
    }

    @After
    fun tearDown() = DataTestSupport.freshSingletons()

    /**
     * Peeks at the next intent the splash started without consuming it, and returns its target
     * class name, or null if nothing has started yet. Because it only peeks, tests can call it
     * again and again inside waitFor.
     */
    private fun startedActivity(splash: SplashActivity) = shadowOf(splash).peekNextStartedActivity()?.component?.className

    @Test
    fun returningInstallIsMigratedAndTheAgeDialogHoldsTheStart() {
        // An older install: database version 1 with local (asset) rows, assets present, preVersion 5.
        val cutoff = 1543248000000L
        // In this version-1 fixture, fish points at assets for its thumb and art and has a
        // snapshot path, and owl has a category and a remote thumb. The later checks expect fish's
        // asset URIs to be rebuilt on base, its artUri to be cleared and its snapshot path to be
        // kept.
        DataTestSupport.createVersion1(context,
            listOf(theme("ocean", cutoff - 1, "asset://themes/ocean"), theme("Kids-Time", cutoff - 1, "asset://themes/kids"),
                theme("garden", cutoff + 1, "https://old.example/garden")),
            listOf(work("fish", "theme" to "ocean", "thumbUri" to "asset://fish.webp", "artUri" to "asset://fish.png", "snapshotPath" to "/w/fish.png"),
                work("owl", "theme" to "ocean", "category" to "Animals", "thumbUri" to "https://old.example/owl.webp")))
        // The last sync's online file names the themes newer than the cutoff.
        File(context.filesDir, "online").writeBytes(DataTestSupport.zip("online.json", JSONObject().put("themes",
            JSONArray().put(JSONObject().put("name", "Garden Party").put("thumb", "garden")))))
        // initAssets true together with preVersion 5 marks a returning install. The test later
        // waits for preVersion to reach 42, which is how it detects that the migration finished.
        AppUtil.getPrefs(context).edit().putBoolean("initAssets", true).putInt("preVersion", 5).apply()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Clicking cadpa opens the dialog that the test holds as the age dialog. It is captured at
        // once, before any later dialog becomes the latest one.
        splash.findViewById<View>(R.id.cadpa).performClick()
        val age = ShadowDialog.getLatestDialog()
        // Allows up to 60 s for the background migration to write preVersion 42.
        assertTrue(Host.waitFor(60) { AppUtil.getPrefs(context).getInt("preVersion", 0) == 42 })
        // Advancing the main looper 5 s and then pausing 3 s, with a condition that never holds,
        // gives any start timer time to fire; the null check below shows that the open dialog
        // still blocks the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        Host.waitFor(3) { false }
        // Migrated and timed out, but the open age dialog holds the main screen back until it closes.
        assertNull(startedActivity(splash))
        // Closing the dialog releases the start: MainActivity must be started within 10 s of this
        // click.
        age.findViewById<View>(R.id.ok).performClick()
        assertFalse(age.isShowing)
        assertTrue(Host.waitFor(10) { startedActivity(splash) == MainActivity::class.java.name })

        val db = AppDatabase.getInstance(context)
        val themes = db.themeDao().getAll()
        // Kids-Time is dropped. ocean is renamed Ocean Life, keeps ocean as its keyName, and gets
        // a themeUri rebuilt on base.
        assertTrue(themes.none { it.name == "Kids-Time" })
        themes.single { it.name == "Ocean Life" }.run {
            assertEquals("ocean", keyName)
            assertEquals(base + "ocean-large.webp", themeUri)
        }
        // After the cutoff the name comes from the online file, not from assets/data/name ("Garden").
        assertEquals("garden", themes.single { it.name == "Garden Party" }.keyName)
        db.workDao().findByName("fish")!!.run {
            assertEquals("Ocean Life", theme)
            assertEquals("ocean", themeOrCategoryKey)
            assertEquals(base + "fish.webp", thumbUri)
            assertEquals(base + "fish.zip", configUri)
            // The asset art URI is cleared, but the local snapshot path survives the migration.
            assertNull(artUri)
            assertEquals("/w/fish.png", snapshotPath)
        }
        // A category wins over a theme for the key.
        assertEquals("Animals", db.workDao().findByName("owl")!!.themeOrCategoryKey)
    }

    @Test
    fun offlineStartShowsRetryDialogUntilTheNetworkIsBack() {
        // Keeps the real network info so it can be restored later in the same test.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // With no active network, the splash shows its retry dialog within 5 s instead of
        // downloading.
        shadowOf(cm).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(Host.waitFor(5) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val first = ShadowDialog.getLatestDialog()
        // Keys cannot close it.
        first.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        first.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(first.isShowing)
        // Retry while still offline: the dialog comes back.
        first.findViewById<View>(R.id.retry).performClick()
        // Retrying while offline dismisses the first dialog and shows a new instance; the !==
        // identity check tells the new dialog apart from the old one.
        assertTrue(Host.waitFor(5) { ShadowDialog.getLatestDialog().let { it !== first && it.isShowing } })
        assertFalse(first.isShowing)

        // Once the network is restored, retry on the newest dialog lets the download run: within
        // 40 s an activity must start, and it must be MainActivity.
        shadowOf(cm).setActiveNetworkInfo(network)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.retry).performClick()
        assertTrue(Host.waitFor(40) { startedActivity(splash) != null })
        assertEquals(MainActivity::class.java.name, startedActivity(splash))
        // A positive countOf("star") shows that the downloaded catalog was stored in the work
        // table.
        assertTrue(Host.waitFor(10) { AppDatabase.getInstance(context).workDao().countOf("star") > 0 })
    }

    @Test
    fun unreachableCatalogShowsTheBadNetworkDialog() {
        // Saves the current server address so the finally block can restore it even when an
        // assertion fails.
        val served = System.getProperty(ContentServer.PROPERTY)
        // Points the content server property at a loopback address that nothing in the test
        // serves, so the catalog request fails.
        System.setProperty(ContentServer.PROPERTY, "http://127.0.0.1:9/")
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // The download waits 12 s for the catalog, then gives up.
            assertTrue(Host.waitFor(40) { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertEquals(context.getString(R.string.bad_network),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
            // After the failure, the loading view is gone, no activity has started, and initAssets
            // is still false.
            assertEquals(View.GONE, splash.findViewById<View>(R.id.loading).visibility)
            assertNull(startedActivity(splash))
            assertFalse(AppUtil.getPrefs(context).getBoolean("initAssets", false))
        } finally {
            // Restored in finally, so later tests see the original server address.
            System.setProperty(ContentServer.PROPERTY, served)
        }
    }
}
