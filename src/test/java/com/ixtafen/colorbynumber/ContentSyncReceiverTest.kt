package com.ixtafen.colorbynumber

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.ixtafen.colorbynumber.DataTestSupport.base
import com.ixtafen.colorbynumber.DataTestSupport.idle
import com.ixtafen.colorbynumber.DataTestSupport.entry
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.server.ContentServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ContentSyncReceiverTest {
    private val context get() = Host.context
    private val works get() = AppDatabase.getInstance(context).workDao()
    private val themes get() = AppDatabase.getInstance(context).themeDao()

    @Before
    fun setUp() {
        Host.startServers()
        DataTestSupport.freshSingletons()
    }

    @After
    fun tearDown() {
        DataTestSupport.restoreCatalog()
        DataTestSupport.freshSingletons()
    }

    private fun serve(catalog: JSONObject) = ContentServer.put("online.json.zip", DataTestSupport.zip("online.json", catalog))

    @Test
    fun syncAfterCatalogChangeAddsTheNewWorks() {
        val sync = ContentSyncReceiver.getInstance(context)
        val latch = CountDownLatch(1)
        sync.fetchData(latch)
        // The first-run download; its thread still saves and winds down (lastServerTime) after counting down.
        assertTrue(latch.await(20, TimeUnit.SECONDS) &&
            Host.waitFor(20) { idle(sync) && AppUtil.getPrefs(context).getLong("lastServerTime", 0) > 0 })
        val before = works.getAll().size

        // The catalog gains a work in Animals (newest first) and a new theme.
        val catalog = DataTestSupport.catalog()
        val animals = catalog.getJSONArray("categories").getJSONObject(1).apply { assertEquals("Animals", get("name")) }
        animals.put("pics", JSONArray(listOf(entry("owl", 50)) + (0 until 2).map { animals.getJSONArray("pics")[it] }))
        catalog.getJSONArray("themes").put(entry("Space", 45, entry("rocket", 45), thumb = "space"))
        serve(catalog)

        // As MainActivity does on a tab change: write what is pending, fetch again; the next call writes that.
        sync.startSync()
        assertTrue(Host.waitFor(20) { idle(sync) })
        sync.startSync()
        assertTrue(Host.waitFor(20) { works.findByName("rocket") != null && idle(sync) })

        assertEquals(before + 2, works.getAll().size)
        works.findByName("owl")!!.run {
            assertEquals("Animals", category)
            assertEquals(base + "owl.webp", thumbUri)
            assertEquals(base + "owl.zip", configUri)
        }
        assertEquals("Space", works.findByName("rocket")!!.theme)
        assertEquals(base + "space-large.webp", themes.getAll().single { it.name == "Space" }.themeUri)
    }

    @Test
    fun offlineSyncWaitsForTheNetworkThenFilesTheCatalog() {
        serve(JSONObject()
            .put("themes", JSONArray(listOf(entry("Space", 30, entry("s1", 30), entry("s2", 30), entry("s3", 30), entry("s4", 30), thumb = "space"),
                entry("Later", 5000, entry("l1", 5000), thumb = "later"))))
            .put("categories", JSONArray(listOf(entry("Animals", 0, entry("star", 20), entry("bird", 20), entry("egg", 5000))))))
        AppUtil.setLangJson(JSONObject())
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val sync = ContentSyncReceiver.getInstance(context)
        sync.fetchData()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.broadcastReceiver === sync })

        // The connection comes back: the receiver fetches once and unregisters.
        shadowOf(cm).setActiveNetworkInfo(network)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.broadcastReceiver === sync })
        assertTrue(Host.waitFor(20) { idle(sync) })
        // With releaseNext set and no next work queued, the pending rows are written all the same.
        sync.flushPending(releaseNext = true)
        assertTrue(Host.waitFor(20) { works.findByName("bird") != null && idle(sync) })

        // Theme works: the first two free (0), the third 2, the rest 1.
        assertEquals(listOf(0, 0, 2, 1), listOf("s1", "s2", "s3", "s4").map { works.findByName(it)!!.accessFlag })
        assertEquals("space", works.findByName("s1")!!.themeOrCategoryKey)
        // assets/data/featured lists star: filed under Featured, whatever its category.
        assertEquals("Featured", works.findByName("star")!!.category)
        assertEquals("Animals", works.findByName("bird")!!.category)
        // Not yet released at server time: left out.
        assertEquals(0, themes.getCountByName("Later"))
        assertEquals(0L, works.countOf("l1") + works.countOf("egg"))

        // The language file is loaded too.
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRENCH)
            assertTrue(Host.waitFor(10) { AppUtil.localize("Ocean Life") == "Vie marine" })
        } finally {
            Locale.setDefault(locale)
        }

        // Offline once more: the receiver waits for the network again.
        shadowOf(cm).setActiveNetworkInfo(null)
        sync.fetchData()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.broadcastReceiver === sync })
    }
}
