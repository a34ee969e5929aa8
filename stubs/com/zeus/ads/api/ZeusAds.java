// Stand-in for the zeus SDK's ad API (com.zeus.ads.api.ZeusAds, not served here). Plain: this build
// includes ads, no ad tip is shown, the amount paid comes from the core (nothing here) and the amount
// that removes ads is the online parameter no_ad_amount.
package com.zeus.ads.api;

import com.zeus.config.RemoteConfigManager;
import com.zeus.core.impl.ZeusSDK;

public class ZeusAds {
    private static final ZeusAds instance = new ZeusAds();

    public static ZeusAds getInstance() {
        return instance;
    }

    public void destroy() {
    }

    /** Yuan the user must have paid for ads to go. */
    public float getNoAdAmount() {
        return RemoteConfigManager.getInstance().getFloat("no_ad_amount");
    }

    /** Yuan the user has paid. */
    public float getPayAmount() {
        return ZeusSDK.getInstance().getPayAmount() / 100f;
    }

    public boolean isIncludeAd() {
        return true;
    }

    public boolean showAdTip() {
        return false;
    }
}
