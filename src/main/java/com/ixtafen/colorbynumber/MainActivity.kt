/*
 * Hosts the main screen: a bottom bar swaps home, gallery and settings fragments, and a shop item
 * clicks the tdIcon view instead. It also runs the paid offers. onCreate and onResume read
 * timestamps and counters from AppUtil prefs to decide whether the gift or limit offer icon shows.
 * showGiftDialog turns the stored start time into a countdown. grantProduct and onPurchasesUpdated
 * credit hints and update the same prefs. giftMode is shared state, and the code sets it before
 * any showGiftDialog call that needs limit mode. onResume consumes one-shot AppUtil flags to
 * decide which prompt, if any, appears.
 */
package com.ixtafen.colorbynumber

import android.content.ComponentCallbacks2
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.applovin.sdk.AppLovinSdk
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnenex.nopaint.OrderGrantCallback
import com.pelnenex.nopaint.gotoMarket
import com.pelnenex.nopaint.getNoAdAmount
import com.pelnenex.nopaint.getPayAmount
import com.pelnenex.nopaint.isAdFree2
import com.pelnenex.nopaint.isIncludeAd
import com.yifants.sdk.SDKAgent
import privacy.policy.ui.PolicyDialog
import java.util.Random

class MainActivity : BillingActivity(), OrderGrantCallback {

    /**
     * resId is the bottom-bar item id. onResume uses it to reselect the current tab after a shop
     * tap.
     */
    private enum class PageTab(val resId: Int) {
        HOME(R.id.home),
        GALLEY(R.id.gallery),
        SETTING(R.id.setting)
    }

    companion object {

        /**
         * onResume calls BaseActivity.reset() while this is true. Nothing in this class sets it
         * back to false.
         */
        private var shared: Boolean = false
        var isBack = false

        fun setSharedFlag(shared: Boolean) {
            this.shared = shared
        }

    }

    /**
     * Lets the navigation listener ignore taps on the tab already shown instead of rebuilding its
     * fragment.
     */
    private var currentTab = PageTab.HOME
    /**
     * Set by a shop tap so that onResume puts the bar's selection back on currentTab.
     */
    private var resume = false
    private val handler = Handler()
    /**
     * True selects the gift offer: showGiftDate, dialog_gift and product 4. False selects the
     * limit offer: showLimitDate, dialog_limit and product 5.
     */
    private var giftMode = true


    /**
     * The price label is filled from the SKU JSON cached under noads. Without that cache, the
     * label keeps its layout text. Tapping the label opens the subscribe page with the POPUP entry
     * point.
     */
    private fun showBuyNoAdsDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_no_ads, null)
        val dialog = AlertDialog.Builder(this, R.style.Dialog)
            .setView(v)
            .create()
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        v.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }
        val priceView = v.findViewById<TextView>(R.id.action)
        val price = AppUtil.getPrefs(this).getString("noads", null)
        if (price != null) {
            AppUtil.runAsync { SkuDetails(price).let { priceView.text = it.price } }
        }
        priceView.setOnClickListener {
            dialog.dismiss()
            openSubscribePage(SubscribeActivity.EntryPoint.POPUP)
        }
        dialog.show()
    }

    /** Opens the subscribe page, telling it which prompt it was opened from. */
    fun openSubscribePage(ref: SubscribeActivity.EntryPoint) = SubscribeActivity.launch(this, ref = ref)

    private fun showGiftDialog() {
        // Expiry is the stored start time plus 259200000 ms (72 hours) for the gift or 43200000 ms
        // (12 hours) for the limit offer. A missing start time of 0 gives an expiry long past,
        // which hides the icon. Example: a limit offer started 10 hours ago leaves expire equal to
        // 2 hours in ms.
        val expireTime = AppUtil.getPrefs(this).getLong(if (giftMode) "showGiftDate" else "showLimitDate", 0) +
                if (giftMode) 259200000L else 43200000L
        val expire = expireTime - System.currentTimeMillis()
        if (expire <= 0) {
            findViewById<ImageView>(R.id.icon).visibility = View.GONE
            return
        }
        val layoutRes = if (giftMode) R.layout.dialog_gift else R.layout.dialog_limit
        val v = layoutInflater.inflate(layoutRes, null)
        val dialog = AlertDialog.Builder(this, R.style.RateDialog)
            .setView(v)
            .create()

        val countdownTextView = v.findViewById<CountdownTextView>(R.id.countdown)
        // Seeded with the remaining milliseconds. Reaching zero hides the icon and closes the
        // dialog.
        countdownTextView.setCountdownRemaining(expire)
        countdownTextView.setListener(object : CountdownTextView.CountdownListener {
            override fun onCountdownFinished(countdownTextView: CountdownTextView) {
                AppUtil.runAsync {
                    findViewById<ImageView>(R.id.icon).visibility = View.GONE
                    dialog.dismiss()
                }
            }

            override fun onDetached(millis: Long) {

            }

        })
        val amount = getPayAmount()
        val noAdAmount = getNoAdAmount()
        // Selects the hero view only while the paid amount is below the no-ad amount and both ad
        // checks pass. Example: with a no-ad amount of 10 and a paid amount of 5, gift mode gives
        // 6 >= 10 (not selected) and limit mode gives 10 >= 10 (selected).
        if (amount < noAdAmount && isIncludeAd() && isAdFree2()) {
            val hot = v.findViewById<View>(R.id.hero)
            hot.isSelected = if (giftMode) amount + 1 >= noAdAmount else amount + 5 >= noAdAmount
        }
        // Product 4 or 5 is the id that grantProduct and onPurchasesUpdated later credit as the
        // gift or limit offer.
        v.findViewById<View>(R.id.button).setOnClickListener { launchSubscription(if (giftMode) "4" else "5"); dialog.dismiss() }
        v.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }
        val window = dialog.window!!
        window.attributes.windowAnimations = R.style.DialogAnimation
        dialog.show()
    }

    private fun showRateDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_rate, null)
        val dialog = AlertDialog.Builder(this, R.style.RateDialog)
            .setView(v)
            .setOnCancelListener {
                val prefs = AppUtil.getPrefs(this)
                if (prefs.getLong("cancelRateDate", 0) == 0L) {
                    val editor = prefs.edit()
                    editor.putLong("cancelRateDate", System.currentTimeMillis())
                    editor.apply()
                }
            }
            .create()
        v.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.action).setOnClickListener {
            dialog.dismiss()
            gotoMarket(this, AppUtil.createMarketIntent(this))
        }
        val window = dialog.window!!
        window.attributes.windowAnimations = R.style.DialogAnimation
        dialog.show()
    }

    /**
     * Ids 1, 2 and 3 mark the ad store subscribed and record the plan name. Numeric ids 4 to 9 add
     * hints to the stored count, which defaults to 3, and then pass a separate amount to consume.
     * Example: id 7 adds 80 hints and consumes 30. Other ids change nothing.
     */
    override fun grantProduct(productId: String) {
        val adStore = AdPurchaseStore.getInstance(this)
        if (productId in arrayOf("1", "2", "3")) {
            val status = mapOf("1" to "weekly", "2" to "monthly", "3" to "yearly")
            adStore.setSubscribed(true)
            adStore.recordPurchase(status[productId] ?: error(""))
        } else {
            productId.toIntOrNull()?.let {
                val map = mapOf(4 to 10, 5 to 20, 6 to 10, 7 to 80, 8 to 200, 9 to 500)
                if (map.containsKey(it)) {
                    val prefs = AppUtil.getPrefs(this)
                    val hints = prefs.getInt("hints", 3)
                    val addHints = hints + map[it]!!
                    val editor = prefs.edit()
                    editor.putInt("hints", addHints)
                    editor.apply()
                }
                val map2 = mapOf("4" to 1, "5" to 5, "6" to 6, "7" to 30, "8" to 68, "9" to 98)
                if (map2.containsKey(productId)) {
                    adStore.consume(map2[productId]!!)
                }
            }
        }
    }

    /**
     * super is not called, so a back press never finishes the activity here. The exit flow is left
     * to SDKAgent.exit.
     */
    override fun onBackPressed() {
        SDKAgent.exit(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppLovinSdk.initializeSdk(this)
        // Home is the first fragment, matching the initial currentTab of HOME.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, HomeFragment())
            .commit()

        findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            .setOnNavigationItemSelectedListener {fr->
                when (fr.itemId) {
                    R.id.home -> {
                        if (currentTab == PageTab.HOME) return@setOnNavigationItemSelectedListener true
                        supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, 0)
                            .replace(R.id.fragmentContainer, HomeFragment())
                            .commitAllowingStateLoss()
                        currentTab = PageTab.HOME
                    }
                    R.id.gallery -> {
                        if (currentTab == PageTab.GALLEY) return@setOnNavigationItemSelectedListener true
                        supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, 0)
                            .replace(R.id.fragmentContainer, GalleryFragment())
                            .commitAllowingStateLoss()
                        currentTab = PageTab.GALLEY
                        // Opening gallery or settings also starts a content sync. Opening home
                        // does not.
                        ContentSyncReceiver.getInstance(this).startSync()
                    }
                    R.id.setting -> {
                        if (currentTab == PageTab.SETTING) return@setOnNavigationItemSelectedListener true
                        supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, 0)
                            .replace(R.id.fragmentContainer, SettingsFragment())
                            .commitAllowingStateLoss()
                        currentTab = PageTab.SETTING
                        ContentSyncReceiver.getInstance(this).startSync()
                    }
                    // currentTab is left unchanged here. The resume flag lets onResume move the
                    // bar off the shop item on return.
                    R.id.shop -> {
                        resume = true
                        Adjust.trackEvent(AdjustEvent("i1ssrn"))
                        findViewById<TView>(R.id.tdIcon).performClick()
                    }
                }
                // Returning true shows the tapped item as selected, including shop, until onResume
                // resets it.
                true
            }

        checkSubscription(false, true)

        SDKAgent.onLoadAds(this)
        AppUtil.putBooleanAndRun(this, "policy", false) {
            PolicyDialog.show(this, object : PolicyDialog.Listener {


            })
        }

        val adsStore = AdPurchaseStore.getInstance(this)
        if (!adsStore.isSubscribed()) {
            val firstTime = AppUtil.getPrefs(this).getLong("firstLaunchTime", Long.MAX_VALUE)
            if (System.currentTimeMillis() - firstTime > 172800000L && Random().nextDouble() < 0.3 && ContentSyncReceiver.isNewUser()) {
                // the comparison result is not used
                ContentSyncReceiver.getFirstLaunchTime().compareTo(0L)
            }
            val showPrefs = AppUtil.getPrefs(this)
            val lastTime = showPrefs.getLong("lastShowTime", -1)
            // Refreshes lastShowTime at most once per 86400000 ms (24 hours). With nothing stored,
            // the default -1 makes the first check pass.
            if (System.currentTimeMillis() - lastTime > 86400000L) {
                // the comparison result is not used
                ContentSyncReceiver.getLastShowTime().compareTo(0L)
                val editor = showPrefs.edit()
                editor.putLong("lastShowTime", System.currentTimeMillis())
                editor.apply()
            }
            // the comparison result is not used
            lastTime.compareTo(0L)
        }


        // When store_switch is present, hideStore becomes true for any value other than 1. A null
        // or empty value leaves the stored flag as it was.
        SDKAgent.getOnlineParam("store_switch").let {
            if (it.isNullOrEmpty()) return@let;
            AppUtil.putBoolean(this, "hideStore", "1" != it)
        }

        val prefs = AppUtil.getPrefs(this)
        // Restores the offer state. Within 72 hours of showGiftDate, with the gift unbought, the
        // gift icon shows. Once the gift has expired or been bought, the limit offer logic runs
        // instead.
        val guideDate = prefs.getLong("showGiftDate", 0)
        if (guideDate > 0) {
            val expire = guideDate + 259200000L - System.currentTimeMillis()
            if (expire <= 0 || prefs.getBoolean("buyGift", false)) {
                val limitDate = prefs.getLong("showLimitDate", 0)
                val startDoneCount = prefs.getInt("showLimitStartCount", 0)
                // The first pass after the gift only records doneCount (default 5) as the limit
                // start count. The limit icon can show only once showLimitDate has been set.
                if (startDoneCount == 0) {
                    val editor = prefs.edit()
                    editor.putInt("showLimitStartCount", prefs.getInt("doneCount", 5))
                    editor.apply()
                } else if (limitDate > 0) {
                    // A limit offer still inside its 12 hours shows the selected icon in limit
                    // mode. An expired one restarts the count from the current doneCount and
                    // clears showLimitDate.
                    if (limitDate + 43200000L - System.currentTimeMillis() > 0) {
                        val iv = findViewById<ImageView>(R.id.icon)
                        iv.isSelected = true
                        iv.visibility = View.VISIBLE
                        giftMode = false
                        iv.setOnClickListener { showGiftDialog() }
                    } else {
                        val doneCount = prefs.getInt("doneCount", 5)
                        val editor = prefs.edit()
                        editor.putInt("showLimitStartCount", doneCount)
                        editor.putLong("showLimitDate", 0)
                        editor.apply()
                    }
                }
            } else {
                // giftMode keeps its initial true here, so the icon opens the gift dialog.
                val iv = findViewById<ImageView>(R.id.icon)
                iv.visibility = View.VISIBLE
                iv.setOnClickListener { showGiftDialog() }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending handler callbacks so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only the first purchase of an OK update is read. SKU 4 adds 10 hints and SKU 5 adds 20. Any
     * other numeric SKU adds 0 but still hides the icon and sets buyGift. Non-numeric SKUs change
     * nothing.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        super.onPurchasesUpdated(responseCode, purchases)
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchases.isNullOrEmpty()) return
            purchases[0].sku.toIntOrNull()?.let {
                var offset = 0
                when (it) {
                    4 -> offset = 10
                    5 -> offset = 20
                }

                val prefs = AppUtil.getPrefs(this)
                val hints = prefs.getInt("hints", 3)
                val editor = prefs.edit()
                editor.putInt("hints", hints + offset)
                editor.apply()
                findViewById<ImageView>(R.id.icon).visibility = View.GONE

                val giftPrefs = AppUtil.getPrefs(this)
                val cdEditor = giftPrefs.edit()
                cdEditor.putBoolean("buyGift", true)
                // Buying the gift starts limit counting at the current doneCount. Buying the limit
                // offer starts it one lower. Both paths clear showLimitDate so the limit icon
                // stays hidden.
                if (offset == 10) {
                    cdEditor.putInt("showLimitStartCount", giftPrefs.getInt("doneCount", 5))
                    cdEditor.putLong("showLimitDate", 0)
                } else if (offset == 20) {
                    cdEditor.putInt("showLimitStartCount", giftPrefs.getInt("doneCount", 5) - 1)
                    cdEditor.putLong("showLimitDate", 0)
                }
                cdEditor.apply()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // At most one of the rate and no-ads prompts is handled per resume. The rate flag is
        // cleared even when showMarket is not 1 and no dialog appears.
        if (AppUtil.isShowRate()) {
            AppUtil.setShowRate(false)
            AppUtil.putFlag(this, "rate")
            if (SDKAgent.getOnlineParam("showMarket") == "1") {
                showRateDialog()
            }
        } else {
            if (shared) BaseActivity.reset()
            if (AppUtil.isShowBuyNoAds()) {
                AppUtil.setShowBuyNoAds(false)
                AppUtil.putFlag(this, "showBuyNoAds")
                showBuyNoAdsDialog()
            }
        }

        // Puts the bar's selection back on the real tab after a shop tap.
        if (resume) {
            resume = false
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = currentTab.resId
        }

        // A pending gift or limit flag stamps its start time in prefs. The stamp is applied before
        // showGiftDialog reads it back, so the countdown starts from a full window. giftMode is
        // true whenever the gift flag is set, and both flags are cleared after the dialog is
        // shown.
        if (AppUtil.isShowGift() || AppUtil.isShowLimit()) {
            findViewById<ImageView>(R.id.icon).apply {
                isSelected = AppUtil.isShowLimit()
                visibility = View.VISIBLE
                setOnClickListener { showGiftDialog() }
            }
            val iv = findViewById<ImageView>(R.id.icon)
            iv.isSelected = AppUtil.isShowLimit()
            iv.visibility = View.VISIBLE
            val editor = AppUtil.getPrefs(this).edit()
            if (AppUtil.isShowGift()) editor.putLong("showGiftDate", System.currentTimeMillis())
            if (AppUtil.isShowLimit()) editor.putLong("showLimitDate", System.currentTimeMillis())
            editor.apply()
            giftMode = AppUtil.isShowGift()
            showGiftDialog()

            AppUtil.setShowGift(false)
            AppUtil.setShowLimit(false)
        } else if (AppUtil.isPendingInterstitial()) {
            AppUtil.setPendingInterstitial(false)
            logTrace("iv:back")
        }
        // Outside a fresh install, the first-run flag together with pay_estimate equal to 1 opens
        // the subscribe page once, then the flag is cleared.
        if (!AppUtil.isFreshInstall()) {
            if (AppUtil.isFirstRun() && "1" == SDKAgent.getOnlineParam("pay_estimate")) {
                AppUtil.setFirstRun(false)
                SubscribeActivity.launch(this)
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Starts a content sync only when the UI has been hidden.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            ContentSyncReceiver.getInstance(this).startSync()
        }
    }

}
