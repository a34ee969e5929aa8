/*
 * Wraps a request callback so that both the redeemed product key and any failure are posted to the
 * main thread as tasks that carry this wrapper and notify its delegate.
 */
package com.zeus.cdkey.impl.core;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;

final class RedeemCallback implements RequestCallback {

    final RequestCallback delegate;

    RedeemCallback(final RequestCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(String productKey) {
        ZeusSDK.getInstance().runOnMainThread(new RedeemResultTask(this, productKey));
    }

    @Override
    public void onFailed(int stateCode, String msg) {
        ZeusSDK.getInstance().runOnMainThread(new RedeemFailedTask(this, msg, stateCode));
    }
}
