// Stand-in for the Adjust attribution SDK (com.adjust.sdk, not served here): tracking is a no-op.
package com.adjust.sdk;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
    }
}
