// Stand-in for the Egret game player (an engine and renderer, not on a registry): it renders
// nothing. It keeps the interfaces the app sets, so a run plays the game script by calling them,
// and logs under its own tag what reaches the script.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {

    public static final String TAG = "EgretNativeAndroid";

    /** The interfaces the app set on the newest player, by name; a run calls "CallNative" as the game script would. */
    public static final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public final Config config = new Config();
    private final Context context;
    private FrameLayout root;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        interfaces.clear();
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        root = new FrameLayout(context);
        Log.i(TAG, String.format("initialize %s showFPS=%b fpsLogTime=%d disableNativeRender=%b clearCache=%b loadingTimeout=%d interfaces=%s",
                url, config.showFPS, config.fpsLogTime, config.disableNativeRender, config.clearCache,
                config.loadingTimeout, interfaces.keySet()));
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, name + " " + message);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
    }
}
