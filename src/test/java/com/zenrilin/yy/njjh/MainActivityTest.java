/*
 * Robolectric tests launch MainActivity under a chosen OpenGL ES level, then act as the game
 * script by calling the "CallNative" interface the player kept, and as the SDK by calling its
 * stored listener. Results are read back from logcat through ShadowLog: player calls under
 * EgretNativeAndroid.TAG, SDK calls under MFSdk.TAG, and failures under "xxjzxxfail". Each new
 * player clears the static interface map, so script() only works after launch(). SDK answers are
 * posted to the main looper, so a test must idle it before checking what they caused.
 */
package com.zenrilin.yy.njjh;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.MFSdk;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Launches the app from its manifest; plays the game script through "CallNative" and the SDK through its listener. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The user the tests expect the script to get: the guest from the SDK's Login answer with
     * "op":"user" added; JSONObject equality compares entries, so key order does not matter.
     */
    private static final JSONObject USER = JSONObject.parseObject("{\"uid\":\"guest\",\"name\":\"Guest\",\"op\":\"user\"}");

    /**
     * The GL ES level must be set before setup(), because the player compares reqGlEsVersion
     * against 0x20000 during create; the idle then delivers the posted MFInit and Login answers.
     */
    private static ActivityController<MainActivity> launch(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static MainActivity launch() {
        // 0x20000 is exactly the player's threshold, so the check passes.
        return launch(0x20000).get();
    }

    private static void script(String message) {
        // The map holds only the newest player's interfaces; before any launch get returns null
        // and the call throws NullPointerException.
        EgretNativeAndroid.interfaces.get("CallNative").callback(message);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** What reached the script through "CallJS", as JSON. */
    private static List<JSONObject> callJs() {
        // callExternalInterface logs name, a space, then the message, so cutting the 7 characters
        // of "CallJS " leaves the JSON.
        return logs(EgretNativeAndroid.TAG).stream().filter(m -> m.startsWith("CallJS "))
                .map(m -> JSONObject.parseObject(m.substring(7))).collect(Collectors.toList());
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Index 0 is the player's root FrameLayout; indexes 1 to 3 are the loading overlay's layers,
     * as the loading test reads them.
     */
    private static ViewGroup layer(MainActivity activity, int index) {
        return (ViewGroup) content(activity).getChildAt(index);
    }

    private static int shown(ImageView view) {
        // Frames are compared by the resource id each drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void appSetsFlagsThenInitsAndActivates() {
        // There is no launch here: the expected calls must come from creating the application,
        // which Robolectric does before every test.
        assertEquals(asList("setChessClass false", "setStatistics true", "setDebug false", "setIsNeedHideNav true",
                "AppInit USD", "ActiveApp " + RuntimeEnvironment.getApplication().getString(R.string.appId)),
                logs(MFSdk.TAG));
    }

    @Test
    public void barsShowingAgainRestoresFullScreen() {
        View decor = launch().getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        assertEquals(flags, decor.getSystemUiVisibility());
        // Clearing the flags by hand shows that only the dispatched change, not the flag value,
        // makes the activity reapply them.
        decor.setSystemUiVisibility(0);
        // With the FULLSCREEN bit set, the bars count as still hidden, so nothing is restored.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0, decor.getSystemUiVisibility());
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(flags, decor.getSystemUiVisibility());
    }

    /** Also the start: with -Drobolectric.logging=stdout it prints the app's log. */
    @Test
    public void launches() {
        MainActivity activity = launch();
        assertEquals("initialize " + activity.getString(R.string.gameIndex) + " showFPS=false fpsLogTime=30"
                + " disableNativeRender=false clearCache=false loadingTimeout=0 interfaces=[CallNative]",
                logs(EgretNativeAndroid.TAG).get(0));
        assertEquals(FrameLayout.class, layer(activity, 0).getClass());
        // Player root plus the three overlay layers.
        assertEquals(4, content(activity).getChildCount());
        // The one user message comes from the Login answer that launch() idled through.
        assertEquals(asList(USER), callJs());
    }

    @Test
    public void lowGlEsShowsToastAndStops() {
        // 0x10000 is below 0x20000, so the GL check fails.
        MainActivity activity = launch(0x10000).get();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, content(activity).getChildCount());
        // Only "resume" is logged, so the player is still resumed although it was never
        // initialized.
        assertEquals(asList("resume"), logs(EgretNativeAndroid.TAG));
        assertEquals(asList(), logs("xxjzxxsucc"));
    }

    @Test
    public void loadingOverlayAnimatesUntilHidden() {
        MainActivity activity = launch();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(R.drawable.bg, shown((ImageView) layer(activity, 1).getChildAt(0)));
        ImageView frame = (ImageView) layer(activity, 2).getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame.getLayoutParams();
        // The frame's top left sits 100 pixels left of and above the screen centre.
        assertEquals(asList(dm.widthPixels / 2 - 100, dm.heightPixels / 2 - 100), asList(params.leftMargin, params.topMargin));
        params = (LinearLayout.LayoutParams) layer(activity, 3).getChildAt(0).getLayoutParams();
        assertEquals(asList(250, dm.heightPixels - 80), asList(params.leftMargin, params.topMargin));
        List<Integer> frames = asList(R.drawable.eff000, R.drawable.eff001, R.drawable.eff002, R.drawable.eff003,
                R.drawable.eff004, R.drawable.eff005);
        // The starting frame is not fixed, so steps count from its index; with at = 4, step 3
        // gives (4 + 3) % 6 = 1, eff001.
        int at = frames.indexOf(shown(frame));
        for (int step = 1; step <= 6; step++) {
            // Each 100 ms tick advances exactly one frame, and six ticks wrap back to the start.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(frames.get((at + step) % 6), (Integer) shown(frame));
        }
        script("{\"op\":\"hideloading\"}");
        for (int i = 1; i <= 3; i++) {
            // The overlay layers are emptied at once, before any looper tick.
            assertEquals(0, layer(activity, i).getChildCount());
        }
        // One more tick is allowed, for a frame change that may already have been posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        int last = shown(frame);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A full second without change shows the animation stopped.
        assertEquals(last, shown(frame));
    }

    @Test
    public void userIsResentOnlyWhileCached() {
        launch();
        script("{\"op\":\"user\"}");
        assertEquals(asList(USER, USER), callJs());
        // onSuccess with code 4 is a logout: it sends "reload" and drops the cached user, and
        // since the looper is not idled, the new Login answer has not arrived yet.
        MFSdk.listener.onSuccess(4, "");
        script("{\"op\":\"user\"}");
        // The launch user, the resent user and the reload make 3, so the last user request got no
        // answer.
        assertEquals(3, callJs().size());
    }

    @Test
    public void payGetsItsValuesAndIsAnsweredUnpaid() {
        launch();
        script("{\"op\":\"pay\",\"payWithProductID\":\"gem60\",\"productPrice\":\"0.99\",\"level\":12,\"exInfor\":\"order7\"}");
        // The pay answer is posted, so it arrives only on idle; code 3 is logged as "PAY".
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("PAY--" + MFSdk.NOT_PAID + "--unpaid: product gem60 price 0.99 level 12 exInfor order7"),
                logs("xxjzxxfail"));
    }

    @Test
    public void roleAndEventReachTheSdk() {
        launch();
        script("{\"op\":\"role\",\"serverId\":\"s1\",\"sname\":\"East\",\"role\":\"Ann\",\"isNew\":true}");
        script("{\"op\":\"event\",\"val\":\"levelUp\"}");
        List<String> sdk = logs(MFSdk.TAG);
        // Only the last two SDK lines are checked, because launch adds its own before them.
        assertEquals(asList("updateUserInfo s1 East Ann true", "LogEvent levelUp"), sdk.subList(sdk.size() - 2, sdk.size()));
    }

    @Test
    public void loginRequestSendsUserAgain() {
        launch();
        script("{\"op\":\"login\"}");
        // The login request makes the SDK post a new user, which the idle delivers.
        shadowOf(getMainLooper()).idle();
        assertEquals(asList(USER, USER), callJs());
    }

    @Test
    public void logoutReloadsAndLogsInAgain() {
        launch();
        MFSdk.listener.onSuccess(4, "");
        // The reload reaches the script before any idle, straight from the listener.
        assertEquals(JSONObject.parseObject("{\"op\":\"reload\"}"), callJs().get(1));
        shadowOf(getMainLooper()).idle();
        // After the idle, the repeated Login answers with the same user, after the reload.
        assertEquals(asList(USER, callJs().get(1), USER), callJs());
    }

    @Test
    public void sdkFailuresAreLoggedByKindAndUnknownOpsIgnored() {
        launch();
        for (int code = 1; code <= 4; code++) {
            // Codes 1 to 4 map in order to INIT, LOGIN, PAY and LOGOUT; the error code 7 and text
            // pass through unchanged.
            MFSdk.listener.onFaild(code, 7, "denied");
        }
        assertEquals(asList("INIT--7--denied", "LOGIN--7--denied", "PAY--7--denied", "LOGOUT--7--denied"), logs("xxjzxxfail"));
        // The counts are taken after the failures, so the unknown op must add nothing to any of
        // the three logs.
        int player = logs(EgretNativeAndroid.TAG).size(), sdk = logs(MFSdk.TAG).size();
        script("{\"op\":\"dance\"}");
        shadowOf(getMainLooper()).idle();
        assertEquals(asList(player, sdk, 4), asList(logs(EgretNativeAndroid.TAG).size(), logs(MFSdk.TAG).size(), logs("xxjzxxfail").size()));
    }

    @Test
    public void lifecycleReachesPlayerAndSdk() {
        ActivityController<MainActivity> controller = launch(0x20000);
        int player = logs(EgretNativeAndroid.TAG).size(), sdk = logs(MFSdk.TAG).size();
        controller.pause().resume().pause().stop().destroy();
        // The player logs pause and resume but nothing on stop or destroy.
        assertEquals(asList("pause", "resume", "pause"), logs(EgretNativeAndroid.TAG).subList(player, player + 3));
        // The SDK gets every pause and resume, and onDestory on destroy.
        assertEquals(asList("onPause", "onResume", "onPause", "onDestory"), logs(MFSdk.TAG).subList(sdk, sdk + 4));
    }

    @Test
    public void backExitsGameThenProcess() {
        MainActivity activity = launch();
        // The empty checkPermission lets the manager be installed and every other check pass,
        // while checkExit turns System.exit into an exception that leaves onKeyDown carrying the
        // status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed even when the assertion fails, so later tests can exit
            // normally.
            System.setSecurityManager(null);
        }
        List<String> player = logs(EgretNativeAndroid.TAG);
        // exitGame is the player's last call, so the game exits before the process does.
        assertEquals("exitGame", player.get(player.size() - 1));
    }
}
