// Stand-in for the zeus SDK's platform API (com.zeus.core.api.ZeusPlatform, not served here).
// init keeps the app context and starts the project's RemoteConfigManager; lifecycle calls do
// nothing; the pay order query answers no orders unless a test's own call set some
// (setPayOrdersForTest); CD keys go to the project's own CdKeyManager; the policy and protocol
// pages are the app's bundled HTML screens; the market call opens the market intent.
package com.zeus.core.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.ixtafen.colorbynumber.PrivateActivity;
import com.ixtafen.colorbynumber.TermsActivity;
import com.zeus.cdkey.api.OnUseCdKeyListener;
import com.zeus.cdkey.impl.core.CdKeyManager;
import com.zeus.config.RemoteConfigManager;
import com.zeus.core.api.base.OnRewardCallback;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.pay.api.OnQueryPayOrderListener;
import com.zeus.pay.api.entity.PayOrderInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZeusPlatform {
    private static final ZeusPlatform instance = new ZeusPlatform();
    private static final List<PayOrderInfo> payOrders = new ArrayList<>();

    public static ZeusPlatform getInstance() {
        return instance;
    }

    /** TEST ONLY: the paid orders the next order queries answer, until each is reported complete. */
    public static synchronized void setPayOrdersForTest(PayOrderInfo... orders) {
        payOrders.clear();
        payOrders.addAll(Arrays.asList(orders));
    }

    /** The SDK's start: keeps the app context and starts the remote config. */
    public void init(Context context) {
        ZeusSDK.getInstance().setContext(context);
        RemoteConfigManager.getInstance().init(context);
    }

    public void queryPayOrderInfo(OnQueryPayOrderListener listener) {
        List<PayOrderInfo> orders;
        synchronized (ZeusPlatform.class) {
            orders = new ArrayList<>(payOrders);
        }
        listener.onQuerySuccess(orders);
    }

    public void reportOrderComplete(PayOrderInfo order, boolean success) {
        synchronized (ZeusPlatform.class) {
            payOrders.remove(order);
        }
    }

    public void useCdKey(String code, final OnUseCdKeyListener listener) {
        CdKeyManager.useCdKey(code, null, new RequestCallback() {
            @Override
            public void onSuccess(String productId) {
                listener.onSuccess(productId);
            }

            @Override
            public void onFailed(int stateCode, String msg) {
                listener.onFailed(stateCode, msg);
            }
        });
    }

    /** Opens this app's page in the market; no reward is given here. */
    public void gotoMarket(OnRewardCallback callback) {
        Context context = ZeusSDK.getInstance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The SDK's user centre: here the game's name, version and user id. */
    public void showUserCenter(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(ZeusSDK.getInstance().getGameName())
                .setMessage(version + "\nID " + ZeusSDK.getInstance().getUserId())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The SDK's leisure games page: none here. */
    public void leisureGameSubject() {
    }

    public void showPrivacyPolicyDetail(Activity activity) {
        activity.startActivity(new Intent(activity, PrivateActivity.class));
    }

    public void showUserProtocolDetail(Activity activity) {
        activity.startActivity(new Intent(activity, TermsActivity.class));
    }

    public String getChannelName() {
        return ZeusSDK.getInstance().getChannelName();
    }

    /** The SDK's activity lifecycle hooks: nothing to do in the stand-in. */
    public static class Lifecycle {
        public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public static void onConfigurationChanged(Configuration newConfig) {
        }

        public static void onDestroy() {
        }

        public static void onNewIntent(Intent intent) {
        }

        public static void onPause() {
        }

        public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public static void onRestart() {
        }

        public static void onResume() {
        }

        public static void onStart() {
        }

        public static void onStop() {
        }
    }
}
