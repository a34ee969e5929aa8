package com.ixtafen.colorbynumber

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.yifants.sdk.SDKAgent
import com.zeus.config.RemoteConfigManager
import com.zeus.core.api.ZeusPlatform
import com.zeus.pay.api.entity.PayOrderInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** The main screen: its tabs, back, and the prompts it shows on start and on return. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = online()

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nextStarted(): Intent? = shadowOf(Host.context as android.app.Application).nextStartedActivity

    @Test
    fun bottomNavigationSwitchesTabsAndBackHandsToTheSdkExit() {
        val controller = start()
        val main = controller.get()
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        assertTrue(shown() is HomeFragment)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        nav.selectedItemId = R.id.gallery; idle()
        assertTrue(shown() is GalleryFragment)
        nav.selectedItemId = R.id.setting; idle()
        assertTrue(shown() is SettingsFragment)
        nav.selectedItemId = R.id.home; idle()
        assertTrue(shown() is HomeFragment)
        // The shop tab hands to the ad icon; coming back reselects the tab that was showing.
        nav.selectedItemId = R.id.shop; idle()
        controller.pause().resume(); idle()
        assertEquals(R.id.home, nav.selectedItemId)
        assertTrue(shown() is HomeFragment)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun promptsPolicyOnceRateBuyNoAdsGiftAndGrantsPaidOrders() {
        val first = start()
        val policy = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(policy.isShowing)
        policy.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowDialog.reset(); ShadowAlertDialog.reset()
        val controller = start()
        assertNull("policy shown on the first run only", ShadowAlertDialog.getLatestAlertDialog())
        first.pause().stop().destroy()
        val main = controller.get()
        shadowOf(Host.context as android.app.Application).clearNextStartedActivities()

        // A finished work hands the rate prompt over (online "showMarket" is 1); rating opens the market.
        AppUtil.setShowRate(true)
        controller.pause().resume(); idle()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.action).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("market", nextStarted()!!.data!!.scheme)
        assertTrue(AppUtil.getPrefs(main).getBoolean("rate", false))

        // After an interstitial, buy-no-ads: its button opens the subscribe page from the popup.
        AppUtil.setShowBuyNoAds(true)
        controller.pause().resume(); idle()
        dialog = ShadowDialog.getLatestDialog()
        assertEquals("$2.99", dialog.findViewById<TextView>(R.id.action).text.toString())
        dialog.findViewById<View>(R.id.action).performClick()
        val subscribe = nextStarted()!!
        assertEquals(SubscribeActivity::class.java.name, subscribe.component!!.className)
        assertEquals(SubscribeActivity.EntryPoint.POPUP, subscribe.getSerializableExtra("EXTRA_REF"))
        assertTrue(AppUtil.getPrefs(main).getBoolean("showBuyNoAds", false))

        // The first finished work's gift: icon and countdown; buying it is refused by billing.
        AppUtil.setShowGift(true)
        controller.pause().resume(); idle()
        dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, main.findViewById<ImageView>(R.id.icon).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertTrue(dialog.findViewById<TextView>(R.id.countdown).text.matches(Regex("7[01]:59:5\\d")))
        val hints = AppUtil.getPrefs(main).getInt("hints", 3)
        dialog.findViewById<View>(R.id.button).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(hints, AppUtil.getPrefs(main).getInt("hints", 3))

        // Paid orders of the pay SDK are granted on the next main screen: a year and 80 hints.
        ZeusPlatform.setPayOrdersForTest(PayOrderInfo("3"), PayOrderInfo("7"))
        start()
        val store = AdPurchaseStore.getInstance(main)
        assertTrue(store.isSubscribed() && store.getSubscribeItem().startsWith("yearly:"))
        assertEquals(hints + 80, AppUtil.getPrefs(main).getInt("hints", 3))
        start()
        assertEquals("each order is granted once", hints + 80, AppUtil.getPrefs(main).getInt("hints", 3))
    }

    @Test
    fun limitedOfferFollowsTheExpiredGiftAndCountsDown() {
        val now = System.currentTimeMillis()
        AppUtil.getPrefs(Host.context).edit().putLong("showGiftDate", now - 259200000L - 1)
            .putInt("showLimitStartCount", 5).putLong("showLimitDate", now).commit()
        val main = start().get()
        val icon = main.findViewById<ImageView>(R.id.icon)
        assertTrue(icon.visibility == View.VISIBLE && icon.isSelected)
        // Near the end of its 12 hours the offer shows the time left, then closes itself.
        AppUtil.getPrefs(main).edit().putLong("showLimitDate", System.currentTimeMillis() - 43200000L + 3000).commit()
        icon.performClick(); idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.countdown) != null)
        shadowOf(Looper.getMainLooper()).idleFor(3500, TimeUnit.MILLISECONDS)
        assertFalse("the offer closes when its time is up", dialog.isShowing)
        assertEquals(View.GONE, icon.visibility)
        // Shown again at once, its finished count neither starts over nor closes it a second time.
        dialog.show(); shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertTrue(dialog.isShowing); dialog.dismiss()

        // An offer whose 12 hours are over starts a new count from the works done.
        AppUtil.getPrefs(main).edit().putInt("doneCount", 9).putLong("showLimitDate", now - 43200000L - 1).commit()
        start()
        assertEquals(9, AppUtil.getPrefs(main).getInt("showLimitStartCount", 0))
        assertEquals(0L, AppUtil.getPrefs(main).getLong("showLimitDate", -1))
    }

    companion object {
        /** An empty purchase store (made once per process otherwise) and the served online parameters. */
        fun online() {
            AdPurchaseStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            Host.startServers()
            RemoteConfigManager.getInstance().init(Host.context)
            assertTrue(Host.waitFor(10) { SDKAgent.getOnlineParam("pay_estimate") == "1" })
        }
    }
}
