package com.zeus.cdkey.impl.core;

import android.text.TextUtils;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.net.RequestCallback;
import com.zeus.core.impl.common.debug.DebugSwitch;
import com.zeus.log.api.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends CD keys to the redeem server and holds the session's switches set by reserved keys. Results
 * reach the callback on the main thread through {@link RedeemCallback}. The server's address is the
 * system property "zeus.cdkey.url" (a base address ending in "/").
 */
public class CdKeyManager {

    public static final String TAG = "com.zeus.cdkey";

    private static final String DEFAULT_BASE_URL = "https://cdkey.example/";

    // Session switches of the reserved keys; what they open lies in SDK parts outside this project.
    private static volatile boolean allOpen;
    private static volatile boolean testMode;
    private static volatile String testArea;

    /**
     * Redeems a key for the given user (null: this install's user). An empty key is refused
     * without a request.
     */
    public static void useCdKey(final String cdKey, final String userId, final RequestCallback callback) {
        final RedeemCallback redeemCallback = new RedeemCallback(callback);
        if (TextUtils.isEmpty(cdKey)) {
            redeemCallback.onFailed(-1, "empty cd key");
            return;
        }
        final String user = userId != null ? userId : String.valueOf(ZeusSDK.getInstance().getUserId());
        LogUtils.d(TAG, "[use cd key] " + cdKey);
        new Thread(new Runnable() {
            @Override
            public void run() {
                redeem(cdKey, user, redeemCallback);
            }
        }, "zeus-cdkey").start();
    }

    /**
     * Posts the key; the server answers {"code": 0, "productId": "..."} or {"code": n, "msg": "..."}.
     */
    private static void redeem(String cdKey, String userId, RequestCallback callback) {
        final String body;
        int httpCode = -1;
        try {
            final String address = System.getProperty("zeus.cdkey.url", DEFAULT_BASE_URL) + "redeem";
            final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("cdkey=" + URLEncoder.encode(cdKey, "UTF-8")
                        + "&userId=" + URLEncoder.encode(userId, "UTF-8")).getBytes("UTF-8"));
            }
            httpCode = connection.getResponseCode();
            try (InputStream in = httpCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int n;
                while (in != null && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            callback.onFailed(httpCode, String.valueOf(e));
            return;
        }
        try {
            final JSONObject result = new JSONObject(body);
            final int code = result.optInt("code", httpCode);
            if (code == 0) {
                callback.onSuccess(result.optString("productId"));
            } else {
                callback.onFailed(code, result.optString("msg"));
            }
        } catch (Exception e) {
            callback.onFailed(httpCode, "bad answer: " + body);
        }
    }

    static void openAll() {
        allOpen = true;
        LogUtils.d(TAG, "[cd key] open all");
    }

    /**
     * Turns the user id toast on and shows it once now.
     */
    static void showUserId() {
        DebugSwitch.setShowUserId(true);
        ZeusSDK.getInstance().runOnMainThread(new UserIdToastTask());
    }

    static void setTestArea(String area) {
        testArea = area;
        LogUtils.d(TAG, "[cd key] test area " + area);
    }

    static void enableTestMode() {
        testMode = true;
        LogUtils.d(TAG, "[cd key] test mode");
    }
}
