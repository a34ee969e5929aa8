package com.pelnenex.nopaint

import com.yifants.sdk.SDKAgent

/**
 * In-app sales setup from the online parameters.
 */
object InAppConfig {
    /**
     * The palette is a paid (or rewarded) tool while paid features are on (`pay_estimate` = 1), as
     * for the other premium tools of the colouring screen.
     */
    fun isPaletteLocked(): Boolean = SDKAgent.getOnlineParam("pay_estimate") == "1"
}
