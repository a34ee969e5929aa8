/*
 * Shows the current user ID as a long toast, but only while the debug switch for showing it is on;
 * the ID itself is read regardless.
 */
package com.zeus.cdkey.impl.core;

import android.widget.Toast;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.common.debug.DebugSwitch;

final class UserIdToastTask implements Runnable {

    @Override
    public void run() {
        long userId = ZeusSDK.getInstance().getUserId();
        if (DebugSwitch.isShowUserId()) {
            Toast.makeText(ZeusSDK.getInstance().getContext(), String.valueOf(userId), Toast.LENGTH_LONG).show();
        }
    }
}
