// Stand-in for the AppLovin SDK (com.applovin.sdk, not served here): initialising does nothing;
// debug mode is off.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }

    public static boolean getDebug() {
        return false;
    }
}
