package com.ixtafen.colorbynumber

import android.content.Intent
import android.os.SystemClock
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenex.nopaint.BasicActivity
import com.yifants.sdk.SDKAgent

/**
 * Base of the app's screens: the generic onClick (layouts name it with android:onClick), toolbar
 * and view setup, and the ad calls.
 */
open class BaseActivity : BasicActivity(), View.OnClickListener {

    companion object {
        private var needRefresh = false
        /** Time of the last interstitial shown, for the online "interstitial_ad" spacing. */
        private var lastInterstitialTime = 0L

        fun setNeedRefresh(value: Boolean) {
            needRefresh = value
        }

        fun reset() {
            needRefresh = false
        }
    }

    /** Set after a subscription is bought (BillingActivity); the screen then refreshes once. */
    var isThemeRefreshPending: Boolean
        get() = AppUtil.isThemeRefreshPending()
        set(value) = AppUtil.setThemeRefreshPending(value)

    /** Set after a subscription is bought; the home pager rebuilds once. */
    var isHomeRefreshPending: Boolean
        get() = AppUtil.isHomeRefreshPending()
        set(value) = AppUtil.setHomeRefreshPending(value)

    val isLowMemory: Boolean
        get() = AppUtil.isLowMemory(this)

    /** Whether this screen keeps a banner place; the ad stand-in shows no banner. */
    protected var bannerShown = false
        private set

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> onBackPressed()
        }
    }

    /** The layout's toolbar with a back arrow; the label as title and the icon as logo on request. */
    fun initToolbar(showTitle: Boolean, showLogo: Boolean) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar) ?: return
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        if (showTitle) toolbar.title = title
        if (showLogo) toolbar.setLogo(R.mipmap.ic_launcher)
    }

    fun configureActivity(showTitle: Boolean, showLogo: Boolean) = initToolbar(showTitle, showLogo)

    /** Hooks the generic onClick to a back button the layout has. */
    fun initViews() {
        findViewById<View>(R.id.back)?.setOnClickListener(this)
    }

    fun isFinishOrDestroyed() = AppUtil.isFinishOrDestroyed(this)

    fun postToMainThread(block: () -> Unit) = AppUtil.runAsync(block)

    fun setAdShown(shown: Boolean, animate: Boolean) {
        bannerShown = shown
    }

    fun isVideoReady(placement: String) = SDKAgent.hasVideo(placement)

    /** An interstitial is ready and the online spacing since the last one has passed. */
    fun hasInterstitial(page: String) =
        SystemClock.elapsedRealtime() - lastInterstitialTime >= AppUtil.getInterstitialInterval() * 1000 && SDKAgent.hasInterstitial(page)

    fun showInterstitial(page: String): Boolean {
        if (!hasInterstitial(page)) return false
        SDKAgent.showInterstitial(page)
        lastInterstitialTime = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * Shows the ad for placement: "iv:…" placements are interstitials, the others rewarded videos
     * (reported by ACTION_AD_REWARD without a work to open, see runAfterAd). When none can be shown, ACTION_AD_ERROR is
     * sent and false returned.
     */
    fun showAd(placement: String): Boolean {
        val shown = if (placement.startsWith("iv:")) {
            showInterstitial(placement)
        } else if (isVideoReady(placement)) {
            runAfterAd { setLastId(-1L); SDKAgent.showVideo(placement) }
            true
        } else {
            false
        }
        if (!shown) LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ACTION_AD_ERROR"))
        return shown
    }
}
