/*
 * Reward callback that ignores every reward, for calls that require a listener.
 */
package com.pelnenex.nopaint

import com.zeus.core.api.base.OnRewardCallback

internal object NoOpRewardCallback : OnRewardCallback {
    override fun onReward(reward: String?) {}
}
