/*
 * Top-level one-line wrappers that give the app access to ZeusAds, ZeusPlatform and SDKAgent
 * values and screens, each delegating directly to one SDK call.
 */
package com.pelnenex.nopaint

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.yifants.sdk.SDKAgent
import com.zeus.ads.api.ZeusAds
import com.zeus.cdkey.api.OnUseCdKeyListener
import com.zeus.core.api.ZeusPlatform

internal fun getNoAdAmount(): Float =
    ZeusAds.getInstance().getNoAdAmount()

internal fun getPayAmount(): Float =
    ZeusAds.getInstance().getPayAmount()

internal fun gotoMarket(activity: Activity, intent: Intent?) =
    ZeusPlatform.getInstance().gotoMarket(NoOpRewardCallback)

internal fun isIncludeAd(): Boolean =
    ZeusAds.getInstance().isIncludeAd

/**
 * Whether removing ads by the amount paid is on: the online parameter "removead" is "1".
 */
internal fun isAdFree2(): Boolean = SDKAgent.getOnlineParam("removead") == "1"

internal fun showUserCenter(activity: Activity) =
    ZeusPlatform.getInstance().showUserCenter(activity)

internal fun leisureGameSubject(context: Context) = ZeusPlatform.getInstance().leisureGameSubject()

internal fun showAdTip(): Boolean = ZeusAds.getInstance().showAdTip()

/**
 * Both of these open an SDK detail screen on the given activity.
 */
internal fun showPrivacyPolicy(activity: Activity)
    = ZeusPlatform.getInstance().showPrivacyPolicyDetail(activity)

internal fun showUserProtocol(activity: Activity)
    = ZeusPlatform.getInstance().showUserProtocolDetail(activity)

internal fun getChannelName(): String =
    ZeusPlatform.getInstance().getChannelName()

/**
 * Turns the SDK listener into two lambdas: success receives the redeemed product id, and fail
 * receives only the message, with the failure code not passed on.
 */
internal fun useCdKey2(
    code: String,
    success: (productId: String) -> Unit,
    fail: (msg: String?) -> Unit
) = ZeusPlatform.getInstance().useCdKey(code, object : OnUseCdKeyListener {
    // Inside this listener, code is the failure code, not the key being redeemed.
    override fun onFailed(code: Int, msg: String?) {
        fail(msg)
    }

    override fun onSuccess(productId: String) {
        success(productId)
    }
})
