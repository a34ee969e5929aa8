/*
 * Connects an activity to Play Billing, starts purchase flows for subscriptions and in-app items,
 * and turns the results into entitlement flags in AdPurchaseStore and Adjust events. Each launch
 * method sets isInAppPurchase and isPurchasePending before starting a flow. The asynchronous
 * onPurchasesUpdated callback then reads those flags to pick the in-app or subscription branch and
 * to decide whether to report events. Every launch and check is gated on isBillingReady, which
 * only a successful setup callback sets and a disconnect clears. A subscription check requested
 * before setup is held in pendingCheck and run from onBillingSetupFinished.
 */
package com.ixtafen.colorbynumber

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.ixtafen.colorbynumber.SubscribeActivity.EntryPoint
import java.util.Date

/**
 * With connectOnCreate false, startBillingConnection is never called from here, so billingReady
 * stays false and every launch method only shows the not-available toast.
 */
abstract class BillingActivity(private val connectOnCreate: Boolean = true) : BaseActivity(), PurchasesUpdatedListener, BillingClientStateListener {

    protected val billingReady get() = isBillingReady
    protected val monthlySku get() = SKU_MONTHLY
    protected val weeklySku get() = SKU_WEEKLY
    protected val yearlySku get() = SKU_YEARLY

    private var isBillingReady = false
    /**
     * Chooses the branch of onPurchasesUpdated; whichever launch or check ran last decides how the
     * next callback is read.
     */
    private var isInAppPurchase = false
    /**
     * Set only by the launch methods and cleared by checkSubscription, so restoring purchases
     * uploads no purchase events for noads or subscriptions.
     */
    private var isPurchasePending : Boolean = false
    /**
     * Set only by launchBuyNoAd; while non-null, an OK or already-owned in-app result sets no-ads
     * true whatever SKUs come back, then invokes it.
     */
    private var purchaseCallback: (() -> Unit)? = null
    private lateinit var billingClient: BillingClient

    /**
     * promoSource adds a weekly event and noAdsSource adds a noads event, each only for POPUP and
     * TOP_BANNER.
     */
    private var promoSource: EntryPoint = EntryPoint.NONE
    private var noAdsSource: EntryPoint = EntryPoint.NONE

    protected fun setPromoSource(promo: EntryPoint) {
        promoSource = promo
    }

    override fun onBillingServiceDisconnected() {
        isBillingReady = false
        AppUtil.logError("onBillingServiceDisconnected")
    }

    override fun onBillingSetupFinished(responseCode: Int) {
        // Any code other than OK leaves billing unready, and nothing here retries the connection.
        isBillingReady = responseCode == BillingClient.BillingResponse.OK
        AppUtil.logVerbose("onBillingSetupFinished: " + if(isBillingReady) "ok" else "failed $responseCode")
        if (isBillingReady) {
            cacheSkuDetails(BillingClient.SkuType.SUBS, listOf(SKU_WEEKLY, SKU_MONTHLY, SKU_YEARLY))
            cacheSkuDetails(BillingClient.SkuType.INAPP, listOf(SKU_NO_AD))
        }
        // Cleared before the call so it runs once. If setup failed, checkSubscription returns at
        // its guard and the deferred check is dropped. Example: checkSubscription(true, true)
        // before setup stores true, then a successful setup runs the check and shows the toast.
        pendingCheck?.let { pendingCheck = null; checkSubscription(it, false) }
    }

    /**
     * Null means no deferred check; a later deferred request overwrites an earlier one's
     * showResult.
     */
    private var pendingCheck: Boolean? = null

    /** Keeps each product's details JSON in the prefs under its sku, where the price views read it. */
    private fun cacheSkuDetails(skuType: String, skus: List<String>) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build()) { responseCode, skuDetailsList ->
            if (responseCode == BillingClient.BillingResponse.OK) {
                val editor = AppUtil.getPrefs(this).edit()
                // A null list writes nothing, but the empty edit is still applied.
                skuDetailsList?.forEach { editor.putString(it.sku, it.originalJson) }
                editor.apply()
            }
        }
    }

    /**
     * Records the subscriptions Play holds as a purchase update would. With none held, a
     * subscription from elsewhere (pay order, CD key) stays until its recorded expiry, then ends.
     * Before billing is ready, [whenReady] defers the check to the end of setup.
     */
    fun checkSubscription(showResult: Boolean, whenReady: Boolean) {
        if (!isBillingReady) {
            if (whenReady) pendingCheck = showResult
            return
        }
        isInAppPurchase = false
        isPurchasePending = false
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        // queryPurchases returns synchronously, and the result goes through the subscription
        // branch because isInAppPurchase was just cleared. Example: no held subscriptions and an
        // expiry tomorrow skips the update. Once the expiry has passed, the empty list sets
        // subscribed to false.
        if (!result.purchasesList.isNullOrEmpty() || !AdPurchaseStore[this].subscriptionExpiry.after(Date())) {
            onPurchasesUpdated(result.responseCode, result.purchasesList)
        }
        // Reached only when the check actually ran, never from the early return.
        if (showResult) Toast.makeText(this, R.string.restore_complete, Toast.LENGTH_SHORT).show()
    }

    /** Buys the in-app item [sku] (the hint packs). */
    fun setPaintPurchase(sku: String) {
        if (isBillingReady) {
            purchaseCallback = null
            isInAppPurchase = true
            isPurchasePending = true
            billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType(BillingClient.SkuType.INAPP)
                    .build())
        }else {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (connectOnCreate) startBillingConnection()
    }

    override fun onDestroy() {
        // The guard also keeps onDestroy from touching billingClient when it was never built.
        if (isBillingReady) {
            billingClient.endConnection()
        }
        super.onDestroy()
    }

    fun launchBuyNoAd(ref: EntryPoint = EntryPoint.NONE, callback : (()->Unit)? = null) {
        if (isBillingReady) {
            noAdsSource = ref
            purchaseCallback = callback
            isInAppPurchase = true
            isPurchasePending = true
            billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                    .setSku(SKU_NO_AD)
                    .setType(BillingClient.SkuType.INAPP)
                    .build())
        }else {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show()
        }
    }

    protected fun launchSubscription(sku : String) {
        if (isBillingReady) {
            isInAppPurchase = false
            // skus outside the subscription list are reported back as in-app purchases
            isInAppPurchase = sku !in arrayOf(SKU_WEEKLY, SKU_MONTHLY, SKU_YEARLY, SKU_YEARLY_2)
            isPurchasePending = true
            billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType(BillingClient.SkuType.SUBS)
                    .build())
        }else {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // Only used in the log line below.
        val purchase = if (!purchases.isNullOrEmpty()) {
            purchases.joinToString()
        }else {
            "no purchase"
        }
        AppUtil.logVerbose("onPurchasesUpdated ${if (isInAppPurchase) "inapp" else "subs"}, responseCode:$responseCode, $purchase")
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (isInAppPurchase) {
                var purchaseSku : String? = null
                var hasNoAd = false
                if (purchases != null) {
                    // Keeps the last SKU seen unless noads appears, where it stops with
                    // purchaseSku set to noads. Example: ["5", "noads"] gives purchaseSku "noads"
                    // and hasNoAd true.
                    for (item in purchases) {
                        purchaseSku = item.sku
                        if (SKU_NO_AD == item.sku) {
                            hasNoAd = true
                            break
                        }
                    }
                }
                if (isPurchasePending && hasNoAd) uploadSkuEvent(SKU_NO_AD)
                // Unlike the noads upload above, this upload does not depend on isPurchasePending.
                if (    purchaseSku?.isNotEmpty() == true) {
                    uploadSkuEvent(purchaseSku!!)
                    // Example: SKU "7" consumes 30 through AdPurchaseStore; SKUs not in loveMap
                    // consume nothing.
                    if (loveMap.containsKey(purchaseSku)) {
                        AdPurchaseStore[this].consume(loveMap[purchaseSku]!!)
                    }
                }

                // Without a callback, no-ads is set to hasNoAd, so an OK in-app result lacking
                // noads turns it off.
                if (purchaseCallback != null) {
                    AdPurchaseStore[this].setNoAds(true)
                    purchaseCallback?.invoke()
                }else {
                    AdPurchaseStore[this].setNoAds(hasNoAd)
                }
                AppUtil.logVerbose("onPurchasesUpdated hasNoAd $hasNoAd")
            } else {
                var hasSub = false
                purchases?.forEach {
                    // All four subscription SKUs contain "ly" and noads does not, so this tells
                    // subscriptions from the no-ads item.
                    if (it.sku.contains("ly")) {
                        hasSub = true
                        AdPurchaseStore[this].recordPurchase(it.sku)
                    }else if (SKU_NO_AD == it.sku) {
                        AdPurchaseStore[this].setNoAds(true)
                    }
                }
                if (hasSub) {
                    AppUtil.setThemeRefreshPending(true)
                    AppUtil.setHomeRefreshPending(true)
                    val editor = AppUtil.getPrefs(this).edit()
                    editor.putBoolean("hasTrial", true)
                    editor.apply()
                }
                // Runs before setSubscribed because it reads the old flag. Losing a subscription
                // resets export size to 1024, watermark removal to off, and sound and texture
                // indexes to 0.
                if (AdPurchaseStore[this].isSubscribed && !hasSub) {
                    val editor = AppUtil.getDefaultPrefs(this).edit()
                    editor.putInt(getString(R.string.key_export_size), 1024)
                    editor.putBoolean(getString(R.string.key_remove_watermark), false)
                    editor.putInt(getString(R.string.key_sound_index), 0)
                    editor.putInt(getString(R.string.key_texture_index), 0)
                    editor.apply()
                }
                AdPurchaseStore[this].setSubscribed(hasSub)
                // hasSub true implies the list is non-null and non-empty. The event uses the first
                // entry's SKU, and any activity other than MainActivity closes after a new
                // purchase.
                if (isPurchasePending && hasSub) {
                    uploadSkuEvent(purchases!![0].sku)
                    if (this !is MainActivity) finish()
                }
            }
        }else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            purchases?.forEach {
                if (it.sku.contains("ly")) {
                    AdPurchaseStore[this].setSubscribed(true)
                    AdPurchaseStore[this].recordPurchase(it.sku)
                }
            }
            if (isInAppPurchase && purchaseCallback != null) {
                AdPurchaseStore[this].setNoAds(true)
                purchaseCallback?.invoke()
            }
        }
    }

    private fun startBillingConnection() {
        // Registering this activity as listener routes purchase results to onPurchasesUpdated, and
        // startConnection reports to onBillingSetupFinished or onBillingServiceDisconnected.
        billingClient = BillingClient.newBuilder(this).setListener(this).build()
        billingClient.startConnection(this)
    }

    private fun uploadSkuEvent(sku: String) {
        // Each known SKU maps to fixed event tokens. Weekly and noads also send a source-specific
        // event first.
        when (sku) {
            SKU_WEEKLY -> {
                if (promoSource == EntryPoint.POPUP) {
                    Adjust.trackEvent(AdjustEvent("3j121f"))
                }else if (promoSource == EntryPoint.TOP_BANNER) {
                    Adjust.trackEvent(AdjustEvent("utmmup"))
                }
                Adjust.trackEvent(AdjustEvent("vadier"))
            }
            SKU_MONTHLY -> {
                Adjust.trackEvent(AdjustEvent("8gfmkz"))
            }
            SKU_YEARLY -> {
                Adjust.trackEvent(AdjustEvent("s2m2z3"))
            }
            SKU_NO_AD -> {
                if (noAdsSource == EntryPoint.POPUP) {
                    Adjust.trackEvent(AdjustEvent("b2yfkv"))
                }else if (noAdsSource == EntryPoint.TOP_BANNER) {
                    Adjust.trackEvent(AdjustEvent("duh6g3"))
                }
                Adjust.trackEvent(AdjustEvent("x1m485"))
            }
            SKU_YEARLY_2 -> {
                Adjust.trackEvent(AdjustEvent("kyqfgr"))
            }
            else -> {
                // Other SKUs, such as hint packs, are sent with the SKU string itself as the event
                // token.
                Adjust.trackEvent(AdjustEvent(sku))
            }
        }
    }

    companion object {

        private const val SKU_WEEKLY = "weekly"
        private const val SKU_MONTHLY = "monthly"
        private const val SKU_YEARLY = "yearly"
        private const val SKU_YEARLY_2 = "yearly2"

        private const val SKU_NO_AD = "noads"

        /**
         * Maps in-app SKUs to the amount passed to AdPurchaseStore.consume after a purchase.
         */
        private val loveMap = mapOf("4" to 1, "5" to 5, "6" to 6, "7" to 30, "8" to 68, "9" to 98)
    }
}
