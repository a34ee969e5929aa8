/*
 * Handles the submit click of the cd key dialog: empty input gets a prompt toast, otherwise the
 * key is sent to CdKeyManager unless a request is already running.
 */
package com.zeus.cdkey.impl.core.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zeus.cdkey.impl.core.CdKeyManager;
import com.zeus.log.api.LogUtils;

class InputClickListener implements View.OnClickListener {

    final CdKeyDialog owner;

    InputClickListener(final CdKeyDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        String productId = owner.inputEdit.getText().toString();
        if (TextUtils.isEmpty(productId)) {
            Toast.makeText(v.getContext(), "请输入兑换码", Toast.LENGTH_LONG).show();
        } else {
            LogUtils.d(CdKeyDialog.TAG, "[input cd key] " + productId);
            // 防止重复提交
            if (!owner.isRequesting) {
                owner.isRequesting = true;
                CdKeyManager.useCdKey(productId, null, new UseCdKeyCallback(this));
            }
        }
    }
}
