// Stand-in for the yifants ad SDK's SDKAgent (com.yifants.sdk, not served here). A plain ad
// stand-in: videos and interstitials are always ready, and showing one shows nothing and ends at
// once, a video as watched to its end (the app then reports the reward itself, see runAfterAd).
// Online parameters are read through the project's own RemoteConfigManager.
package com.yifants.sdk;

import android.app.Activity;

import com.zeus.config.RemoteConfigManager;

public class SDKAgent {

    public static String getOnlineParam(String key) {
        return RemoteConfigManager.getInstance().getString(key);
    }

    public static void onLoadAds(Activity activity) {
    }

    /** The SDK's exit: no exit ad here, the activity just finishes. */
    public static void exit(Activity activity) {
        activity.finish();
    }

    public static boolean hasVideo(String page) {
        return true;
    }

    public static void showVideo(String page) {
    }

    public static boolean hasInterstitial(String page) {
        return true;
    }

    public static void showInterstitial(String page) {
    }

    public static String getPAGE_PAUSE() {
        return "pause";
    }

    /** Banner height in dp. */
    public static int getAdmobBannerHeight() {
        return 50;
    }
}
