// Stand-in for the MFSdk login and pay SDK (sign-in and billing services). It answers through the
// listener later, on the main thread, as its own screens would: login gives a local guest user and
// billing always answers unpaid. The rest logs what it got under its own tag.
package com.dropbox.mfsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MFSdk {

    public static final String TAG = "MFSdk";
    public static final int NOT_PAID = 1;
    private static final MFSdk instance = new MFSdk();

    /** The listener MFInit got; a run calls it to play the SDK's own account screen (logout: onSuccess(4, ...)). */
    public static IMFListenter listener;

    public static MFSdk getInstance() {
        return instance;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void setChessClass(boolean on) {
        Log.i(TAG, "setChessClass " + on);
    }

    public void setStatistics(boolean on) {
        Log.i(TAG, "setStatistics " + on);
    }

    public void setDebug(boolean on) {
        Log.i(TAG, "setDebug " + on);
    }

    public void setIsNeedHideNav(boolean on) {
        Log.i(TAG, "setIsNeedHideNav " + on);
    }

    public void AppInit(Context context, String currency) {
        Log.i(TAG, "AppInit " + currency);
    }

    public void ActiveApp(Context context, String appId) {
        Log.i(TAG, "ActiveApp " + appId);
    }

    public void MFInit(Activity activity, String appId, String appKey, IMFListenter l) {
        listener = l;
        if (appId.isEmpty() || appKey.isEmpty()) {
            post(() -> l.onFaild(1, -1, "appId and appKey are required"));
        } else {
            post(() -> l.onSuccess(1, appId));
        }
    }

    public void Login(Activity activity) {
        post(() -> listener.onSuccess(2, "{\"uid\":\"guest\",\"name\":\"Guest\"}"));
    }

    public void OpenPayCenter(Activity activity, String productId, String price, int level, String exInfor) {
        post(() -> listener.onFaild(3, NOT_PAID, String.format("unpaid: product %s price %s level %d exInfor %s",
                productId, price, level, exInfor)));
    }

    public void updateUserInfo(String serverId, String sname, String role, boolean isNew) {
        Log.i(TAG, String.format("updateUserInfo %s %s %s %b", serverId, sname, role, isNew));
    }

    public void LogEvent(Context context, String val) {
        Log.i(TAG, "LogEvent " + val);
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public void onDestory(Activity activity) {
        Log.i(TAG, "onDestory");
    }
}
