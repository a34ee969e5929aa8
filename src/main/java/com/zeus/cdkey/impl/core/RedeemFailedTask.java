package com.zeus.cdkey.impl.core;

import com.zeus.core.impl.base.net.Callback;
import com.zeus.log.api.LogUtils;

/**
 * Runs on the main thread with a refused or failed redeem and hands it to the delegate, if any.
 */
class RedeemFailedTask implements Runnable {

    final RedeemCallback owner;
    final String msg;
    final int stateCode;

    RedeemFailedTask(final RedeemCallback owner, final String msg, final int stateCode) {
        this.owner = owner;
        this.msg = msg;
        this.stateCode = stateCode;
    }

    @Override
    public void run() {
        LogUtils.w(CdKeyManager.TAG, "[use cd key failed] code=" + stateCode + ",msg=" + msg);
        Callback delegate = owner.delegate;
        if (delegate != null) {
            delegate.onFailed(stateCode, msg);
        }
    }
}
