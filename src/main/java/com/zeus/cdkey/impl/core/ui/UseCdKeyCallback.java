package com.zeus.cdkey.impl.core.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.zeus.core.impl.base.net.RequestCallback;

/**
 * Ends the dialog's pending redeem (on the main thread): a success closes the dialog, a failure
 * shows the server's message and lets the user try again; either is handed on to the dialog's listener.
 */
class UseCdKeyCallback implements RequestCallback {

    final InputClickListener owner;

    UseCdKeyCallback(final InputClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String productId) {
        owner.owner.isRequesting = false;
        owner.owner.dismiss();
        owner.owner.listener.onSuccess(productId);
    }

    @Override
    public void onFailed(int stateCode, String msg) {
        owner.owner.isRequesting = false;
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(owner.owner.getContext(), msg, Toast.LENGTH_LONG).show();
        }
        owner.owner.listener.onFailed(stateCode, msg);
    }
}
