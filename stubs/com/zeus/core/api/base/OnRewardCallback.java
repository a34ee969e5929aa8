// Stand-in for the zeus SDK's OnRewardCallback (not served here).
package com.zeus.core.api.base;

public interface OnRewardCallback {
    void onReward(String reward);
}
