/*
 * Checks RemoteConfigManager against ConfigServer, which serves a temporary copy of the server's
 * default config file with chosen values replaced. Before each test the copy is served and its URL
 * is put in zeus.config.url; afterwards the default file is served again and the channel property
 * is cleared. start() runs ZeusPlatform.init and waits for the threads named zeus-config to end,
 * so the getters read configs from a finished fetch. The tests cover the settings rate entry,
 * channel conditions with a cache fallback, and condition rules with typed getters on a document
 * set through updateConfigs.
 */
package com.zeus.config

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtafen.colorbynumber.Host
import com.ixtafen.colorbynumber.MainActivity
import com.ixtafen.colorbynumber.R
import com.zeus.config.entity.ConfigInfo
import com.zeus.core.api.ZeusPlatform
import com.zeus.server.ConfigServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 20: online parameters from the config server through RemoteConfigManager. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    private val manager get() = RemoteConfigManager.getInstance()
    /**
     * One temp file per test instance: serve rewrites it, and deleteOnExit removes it when the JVM
     * ends.
     */
    private val served = File.createTempFile("remote_config", ".json").apply { deleteOnExit() }

    /** Serves the stand-in's config file with the given keys' default values replaced. */
    private fun serve(vararg values: Pair<String, String>) {
        // Always starts from the default file, so values replaced by an earlier serve call are not
        // carried over.
        val doc = JSONObject(File(ConfigServer.DEFAULT_FILE).readText())
        val configs = doc.getJSONArray("configs")
        // Each named key must appear exactly once among the configs, since single throws on zero
        // or several matches.
        for ((key, value) in values) {
            (0 until configs.length()).map { configs.getJSONObject(it) }.single { it.getString("key") == key }.put("value", value)
        }
        // Overwrites the same file whose URL setUp put in zeus.config.url, and the next start()
        // fetches it.
        served.writeText(doc.toString())
    }

    /**
     * Allows up to 15 s for every live thread whose name starts with zeus-config to finish; it
     * returns true once none is left.
     */
    private fun fetchDone() = Host.waitFor(15) { Thread.getAllStackTraces().keys.none { it.isAlive && it.name.startsWith("zeus-config") } }

    /** The SDK's start as App.onCreate makes it, until its fetches end. */
    private fun start() {
        // Also waits before init, so init never runs while an earlier fetch thread is still alive.
        assertTrue(fetchDone())
        ZeusPlatform.getInstance().init(Host.context)
        assertTrue(fetchDone())
    }

    @Before
    fun serveCopy() {
        Host.startServers()
        serve()
        // start(served) returns the URL of the served copy, which the SDK reads from
        // zeus.config.url.
        System.setProperty("zeus.config.url", ConfigServer.start(served))
    }

    @After
    fun restore() {
        // Without a file argument, start serves the default document again for later tests.
        System.setProperty("zeus.config.url", ConfigServer.start())
        System.clearProperty("zeus.channel")
    }

    @Test
    fun servedValueShowsOrHidesTheRateEntryInSettings() {
        // showMarket "0" hides the rate row. After serving "1" and starting again, switching to
        // home and back to settings rebuilds the tab and shows the row.
        serve("showMarket" to "0")
        start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)!!
        nav.selectedItemId = R.id.setting
        Host.waitFor(1) { false }
        assertEquals(View.GONE, main.findViewById<View>(R.id.rate)!!.visibility)

        serve("showMarket" to "1")
        start()
        nav.selectedItemId = R.id.home
        nav.selectedItemId = R.id.setting
        Host.waitFor(1) { false }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rate)!!.visibility)
    }

    @Test
    fun conditionSelectsValueMissingKeyFallsBackAndCacheServesAStartWithoutServer() {
        start()
        // Without a channel, subscribe_style is "1". Setting the channel makes it "2" with no new
        // fetch, so conditions are evaluated when the getter runs.
        assertEquals("1", manager.getString("subscribe_style"))
        System.setProperty("zeus.channel", "OPPO")
        assertEquals("2", manager.getString("subscribe_style"))
        // A key without a config: the document's plain params, then nothing.
        assertEquals("1", manager.getString("kefu"))
        // A key unknown everywhere gives null from getString and 0 from getInt.
        assertNull(manager.getString("no_such_key"))
        assertEquals(0, manager.getInt("no_such_key"))

        // A new start with the server out of reach: the configs come from the cache.
        System.setProperty("zeus.config.url", "http://127.0.0.1:9/")
        start()
        assertEquals("2", manager.getString("subscribe_style"))
        assertEquals(60, manager.getInt("interstitial_ad"))
    }

    @Test
    fun conditionRulesAndTypedGetters() {
        start()
        System.setProperty("zeus.channel", "vivo")
        // With channel vivo, "first" skips condition a, and b holds because vivo is not in the
        // list and pay_amount is below 10, so b is returned ahead of c.
        manager.updateConfigs(ConfigInfo.parseList("""{"configs": [
            {"key": "first", "value": "d", "conditions": [
                {"value": "a", "rules": [{"param": "channel", "op": "=", "value": "VIVO"}, {"param": "pay_amount", "op": ">", "value": "0"}]},
                {"value": "b", "rules": [{"param": "channel", "op": "not_in", "value": "oppo, huawei"}, {"param": "pay_amount", "op": "<", "value": "10"}]},
                {"value": "c", "rules": []}]},
            {"key": "numeric", "value": "d", "conditions": [{"value": "n", "rules": [{"param": "app_version", "op": "<", "value": "10"}]}]},
            {"key": "unknown", "value": "d", "conditions": [{"value": "u", "rules": [{"param": "moon", "op": "!=", "value": "x"}]}]},
            {"key": "textOrder", "value": "d", "conditions": [{"value": "t", "rules": [{"param": "channel", "op": ">", "value": "a"}]}]},
            {"key": "nullValue", "value": "d", "conditions": [{"rules": []}]},
            {"key": "badConditions", "value": "d", "conditions": [{"value": "x", "rules": [7]}]},
            {"key": "decimal", "value": "1.5"}, {"key": "flag", "value": "TRUE"}, {"key": "big", "value": "5000000000"}
        ]}"""))
        // All rules of a condition must hold; the first condition that holds wins.
        assertEquals("b", manager.getString("first"))
        // Numbers compare as numbers ("0" < "10"), not as text.
        assertEquals("n", manager.getString("numeric"))
        // An unknown parameter or an ordering test on text never matches; a matched null value gives the default.
        assertEquals("d", manager.getString("unknown"))
        // An ordering test such as channel > "a" compares text and never matches, so the default d
        // is returned.
        assertEquals("d", manager.getString("textOrder"))
        assertEquals("d", manager.getString("nullValue"))
        // A rule that is not an object, here the number 7, yields the default instead of an error.
        assertEquals("d", manager.getString("badConditions"))

        // "1.5" gives 0 from getInt but 1.5 from getDouble. getBoolean reads "TRUE" as true and
        // "1.5" as false, and getLong reads 5000000000, a value beyond the Int range.
        assertEquals(0, manager.getInt("decimal"))
        assertEquals(1.5, manager.getDouble("decimal"), 0.0)
        assertTrue(manager.getBoolean("flag"))
        assertFalse(manager.getBoolean("decimal"))
        assertEquals(5000000000L, manager.getLong("big"))
        // Configs replaced by the update: keys of the earlier document are gone.
        assertNull(manager.getString("showMarket"))
    }
}
