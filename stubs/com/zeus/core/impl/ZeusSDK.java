// Stand-in for the zeus SDK core's ZeusSDK (com.zeus.core.impl, not served here): the app context,
// this install's user id, app facts from the package manager, and the main thread. What the SDK's
// server would tell (user list, city, child channel, acid, publisher) is unknown here: null.
package com.zeus.core.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

public class ZeusSDK {
    private static final ZeusSDK instance = new ZeusSDK();
    private Context context;
    private long startTime = SystemClock.elapsedRealtime();

    protected ZeusSDK() {
    }

    public static ZeusSDK getInstance() {
        return instance;
    }

    /** Called by ZeusPlatform.init. */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        startTime = SystemClock.elapsedRealtime();
    }

    public Context getContext() {
        return context;
    }

    public void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /** A random id made on first use and kept in the SDK's cache. */
    public long getUserId() {
        long id = context.getSharedPreferences("zeus_core", Context.MODE_PRIVATE).getLong("user_id", 0L);
        if (id == 0L) {
            id = 10000000L + new Random().nextInt(90000000);
            context.getSharedPreferences("zeus_core", Context.MODE_PRIVATE).edit().putLong("user_id", id).apply();
        }
        return id;
    }

    public String getUserList() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public int getAppVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getChildChannel() {
        return null;
    }

    /** The channel the build is published on: the system property zeus.channel, empty when unset. */
    public String getChannelName() {
        return System.getProperty("zeus.channel", "");
    }

    public String getAcid() {
        return null;
    }

    /** What the user has paid through the pay SDK, in cents: nothing is paid here. */
    public int getPayAmount() {
        return 0;
    }

    /** Milliseconds played since the SDK started. */
    public long getPlayDuration() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public String getGameName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getGamePublisher() {
        return null;
    }

    public boolean isNeedPackage() {
        return false;
    }
}
