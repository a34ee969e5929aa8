/*
 * Drives the app's selling screens through Robolectric against a billing client that reports no
 * purchase until a test grants one with grantPurchaseForTest. Before each test the AdPurchaseStore
 * singleton is dropped, the grants are cleared, the local servers are started and the online
 * parameters are loaded. Each test taps a buy control once unpaid and once after a grant, then
 * checks the store's subscribed and ad-free flags. Robolectric only records a started screen, so
 * the tests read it back as an intent and build it by hand. The companion's recorded writes a
 * purchase straight into the store's preferences for tests that need one bought elsewhere.
 */
package com.ixtafen.colorbynumber

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtafen.nopaint.PaintView
import com.yifants.sdk.SDKAgent
import com.zeus.config.RemoteConfigManager
import com.zeus.core.api.ZeusPlatform
import com.zeus.pay.api.entity.PayOrderInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 16 and the selling paths of 3 and 12: billing answers unpaid unless the test grants a purchase. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    private val app get() = Host.context
    /**
     * Read through a getter, so each use after the singleton is cleared gets a store rebuilt from
     * preferences.
     */
    private val store get() = AdPurchaseStore.getInstance(app)

    @Before
    fun online() {
        // Clears the static singleton by reflection so getInstance rebuilds the store from
        // preferences; without it a store from an earlier test would carry its flags over.
        AdPurchaseStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BillingClient.clearPurchasesForTest()
        Host.startServers()
        RemoteConfigManager.getInstance().init(app)
        // Blocks until the remote config has delivered pay_estimate as 1, which the first test
        // needs to open the plans; the assertion fails if it never arrives.
        assertTrue(Host.waitFor(10) { SDKAgent.getOnlineParam("pay_estimate") == "1" })
        // Turned off here so only the test that sets it true takes the first-run path.
        AppUtil.setFirstRun(false)
    }

    @After
    fun forget() {
        // Clears grants and the channel property so a later test starts unpaid and on the default
        // channel.
        BillingClient.clearPurchasesForTest()
        System.clearProperty("zeus.channel")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setup runs create, start and resume; idling the main looper then runs what those posted.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun started(): Intent? = BrowseCatalog.started()
    /**
     * Pulls recorded starts until one targets cls, dropping earlier ones; if the queue runs dry
     * first, first throws NoSuchElementException.
     */
    private fun startedScreen(cls: Class<*>) = generateSequence { started() }.first { it.component?.className == cls.name }
    private fun hints() = AppUtil.getPrefs(app).getInt("hints", 3)

    @Test
    fun newUserIsOfferedPlansRefusedUnpaidThenSubscribesAndOpensLockedWorks() {
        BrowseCatalog.load()
        // A new process with online "pay_estimate" 1: the main screen opens the plans.
        AppUtil.setFirstRun(true)
        main()
        // The intent the main screen started is used to build the plans screen, since Robolectric
        // does not launch it.
        val sub = Robolectric.buildActivity(SubscribeActivity::class.java, startedScreen(SubscribeActivity::class.java)).setup().get()
        val fee = sub.findViewById<TextView>(R.id.hintPerWeek2)
        // Prices from billing's product details (the stand-in's price list).
        assertTrue(fee.visibility == View.VISIBLE && fee.text.contains("$1.99"))
        assertEquals("$19.99", sub.findViewById<TextView>(R.id.year_price2).text.toString())

        // Buying with nothing granted must leave the store unchanged and the screen open.
        sub.findViewById<View>(R.id.trial).performClick()
        assertFalse(store.isSubscribed() || store.isAdFree() || sub.isFinishing)
        sub.findViewById<View>(R.id.restore).performClick()
        assertEquals(app.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast())

        // From here billing reports a weekly subscription, so the same tap now completes.
        BillingClient.grantPurchaseForTest(BillingClient.SkuType.SUBS, "weekly")
        sub.findViewById<View>(R.id.trial).performClick()
        assertTrue(store.isSubscribed() && store.isAdFree() && sub.isFinishing)
        // Expiry minus now in milliseconds, divided by 86,400,000 per day; a weekly plan gives 7
        // days, within 0.1 of a day.
        val days = (store.subscriptionExpiry.time - System.currentTimeMillis()) / 86400000.0
        assertEquals(7.0, days, 0.1)

        // Back home, a locked work opens at once.
        val pager = main().findViewById<ViewPager>(R.id.viewPager)
        lateinit var grid: RecyclerView
        // The pager keeps neighbouring pages as children; the one whose left edge equals scrollX
        // is the shown page, and its holder at position 2 must exist before it can be clicked.
        assertTrue(Host.waitFor(10) {
            (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }
                .firstOrNull { it.left == pager.scrollX && it.findViewHolderForAdapterPosition(2) != null }?.also { grid = it } != null
        })
        // Drains starts left from opening the main screen so the next read is the one the click
        // causes.
        while (started() != null) Unit
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(Host.waitFor(5) { shadowOf(app as android.app.Application).peekNextStartedActivity() != null })
        assertEquals(ColorActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun noAdsFromSettingsIsRefusedUnpaidAndKeptOnceBought() {
        val main = main()
        // Switches to the settings tab and idles so its fragment is attached before its views are
        // looked up.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.setting; idle()
        val buy = main.findViewById<View>(R.id.noAdContainer)
        buy.performClick()
        assertFalse(store.isAdFree())
        BillingClient.grantPurchaseForTest(BillingClient.SkuType.INAPP, "noads")
        buy.performClick()
        assertTrue(store.isAdFree() && !store.isSubscribed())
        // Dropping the singleton and reading again shows the ad-free flag came from storage, not
        // memory.
        AdPurchaseStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertTrue("kept for the next start", store.isAdFree())
    }

    @Test
    fun hintPacksAreRefusedUnpaidAndAVideoOrABoughtPackAddsHints() {
        BrowseCatalog.load()
        Host.registerMedia()
        // Starting from 0 hints makes each later count an exact gain.
        AppUtil.getPrefs(app).edit().putInt("hints", 0).commit()
        val main = main()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        ColorActivity.openWorkItem(main, BrowseCatalog.dao.findByName("fish")!!)
        val color = Robolectric.buildActivity(ColorActivity::class.java, startedScreen(ColorActivity::class.java)).setup().get()
        val paint = color.findViewById<PaintView>(R.id.colorView)
        // Waits until the paint view has loaded and the loader thread has cleared before the hint
        // button is used.
        assertTrue(Host.waitFor(30) { paint.inited && color.circleAdapter != null && color.loadThread == null })
        fun packs(): Dialog {
            color.findViewById<View>(R.id.hint).performClick()
            return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
        }
        // An unpaid pack purchase leaves the count at 0.
        packs().findViewById<View>(R.id.price2).performClick()
        assertEquals(0, hints())
        val dialog = packs()
        dialog.findViewById<View>(R.id.watchAd).performClick()
        // The rewarded video adds 2 hints: 0 becomes 2.
        assertTrue(Host.waitFor(5) { hints() == 2 })
        BillingClient.grantPurchaseForTest(BillingClient.SkuType.INAPP, "7")
        dialog.findViewById<View>(R.id.price2).performClick()
        // Pack "7", once granted, adds 80: 2 from the video plus 80 gives 82, and the dialog
        // closes after the purchase.
        assertEquals(82, hints())
        assertFalse(dialog.isShowing)
    }

    companion object {
        /** Writes the store's record of a subscription bought [daysAgo] days before [now] elsewhere (pay order, CD key). */
        fun recorded(sku: String, daysAgo: Int, now: Long = System.currentTimeMillis()) {
            // Keys and values in the preferences file .a are stored Base64-encoded, URL-safe,
            // without padding or wrapping, so they are written in that form here.
            fun enc(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
            Host.context.getSharedPreferences(".a", 0).edit().putString(enc("sub"), enc("true"))
                .putString(enc("subscribeItem"), enc("$sku:${now - daysAgo * 86400000L}")).commit()
            // Clears the singleton so the next getInstance reads the record just written.
            AdPurchaseStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @Test
    fun subscriptionFromElsewhereLastsUntilItsExpiryAndPlayRestoresItsOwn() {
        // A paid weekly order of the pay SDK; Play holds nothing, so the next start keeps it.
        ZeusPlatform.setPayOrdersForTest(PayOrderInfo("1"))
        // Two starts: the assertion after the second shows a pay order survives a start at which
        // billing holds no purchase.
        main()
        main()
        assertTrue(store.isSubscribed() && store.getSubscribeItem().startsWith("weekly:"))
        // 29 days is within a month, so the next start keeps it.
        recorded("monthly", 29)
        main()
        assertTrue("a month bought 29 days ago is still in force", store.isSubscribed())

        // Eight days after a week, the next start ends it and the premium settings return to their defaults.
        val defaults = AppUtil.getDefaultPrefs(app)
        // Premium values are set first, so their reset to 1024 and false shows after the expiry.
        defaults.edit().putInt(app.getString(R.string.key_export_size), 2048)
            .putBoolean(app.getString(R.string.key_remove_watermark), true).commit()
        // 8 days is past the 7 of a week, so the start that follows ends the subscription.
        recorded("weekly", 8)
        main()
        assertFalse(store.isSubscribed())
        assertEquals(1024, defaults.getInt(app.getString(R.string.key_export_size), 0))
        assertFalse(defaults.getBoolean(app.getString(R.string.key_remove_watermark), true))

        // Restore: a subscription Play holds (bought on another device) is recorded on the next start.
        BillingClient.grantPurchaseForTest(BillingClient.SkuType.SUBS, "yearly")
        main()
        assertTrue(store.isSubscribed() && store.getSubscribeItem().startsWith("yearly:"))
        // Restoring a billing subscription also sets hasTrial in the app preferences.
        assertTrue(AppUtil.getPrefs(app).getBoolean("hasTrial", false))
    }

    @Test
    fun trialStyleChannelOnlySelectsAPlanAndTheButtonBuysTheYear() {
        // With this channel value the online subscribe_style is 2, the style in which the plan
        // rows only select and the ok button pays.
        System.setProperty("zeus.channel", "huawei")
        assertEquals("2", SDKAgent.getOnlineParam("subscribe_style"))
        SubscribeActivity.launch(main())
        val sub = Robolectric.buildActivity(SubscribeActivity::class.java, startedScreen(SubscribeActivity::class.java)).setup().get()
        val ok = sub.findViewById<View>(R.id.ok)
        assertEquals(View.VISIBLE, ok.visibility)
        // The weekly grant does not make ok succeed, because ok buys the yearly plan.
        BillingClient.grantPurchaseForTest(BillingClient.SkuType.SUBS, "weekly")
        sub.findViewById<View>(R.id.trial).performClick()
        assertFalse("a tap only selects", store.isSubscribed())
        assertTrue(sub.findViewById<View>(R.id.trialContainer).isSelected)
        ok.performClick()
        assertFalse("the year is not paid", store.isSubscribed() || sub.isFinishing)
        // Only after the yearly grant does ok subscribe, record yearly and close the screen.
        BillingClient.grantPurchaseForTest(BillingClient.SkuType.SUBS, "yearly")
        ok.performClick()
        assertTrue(store.isSubscribed() && store.getSubscribeItem().startsWith("yearly:") && sub.isFinishing)
    }
}
