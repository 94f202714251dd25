/*
 * Hosts an Egret native game view and bridges it to the MFSdk singleton for init, login, payment,
 * role reporting and event logging. onCreate forces immersive full screen, sets up the Egret
 * runtime, starts the SDK, and then covers the game with a splash and an animated loading image.
 * The game sends JSON messages with an "op" field through "CallNative", and each op is handed to
 * an SDK call. SDK callbacks send JSON back through "CallJS". userInfo keeps the last login result
 * so that a later "user" request can be answered. The overlay stays in place until the game sends
 * "hideloading".
 */
package com.zenrilin.yy.njjh;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.IMFListenter;
import com.dropbox.mfsdk.MFSdk;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    private EgretNativeAndroid nativeAndroid;
    private final String TAG = "xxjzxxxx";
    /**
     * Stays empty until SDK login succeeds, then holds the login JSON with op "user" added. It is
     * cleared again on logout, and while it is empty a "user" request gets no reply.
     */
    private String userInfo = "";
    private View decordView = null;
    /**
     * Immersive full-screen flags, applied at startup and applied again each time the system bars
     * reappear.
     */
    private int setvis = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private LinearLayout backLayout = null;
    private LinearLayout loadingLayout = null;
    private LinearLayout loadingTextLayout = null;
    private ImageView loading = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * animation frames run on that thread.
     */
    private Handler mhandle = new Handler();
    /**
     * Set by HideLoading and read by the animation runnable, which stops re-posting itself once
     * this is true.
     */
    private boolean isLoadingHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decordView = getWindow().getDecorView();
        if (decordView != null) {
            decordView.setSystemUiVisibility(setvis);
            decordView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // 系统栏重新显示时，恢复全屏标志
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        Log.e(TAG,String.format("SystemBar Visilbe new %d set %d",visibility,setvis));
                        decordView.setSystemUiVisibility(setvis);
                    }
                    else
                    {
                        Log.e(TAG,"SystemBar InVisilbe");
                    }
                }
            });
        }

        nativeAndroid = new EgretNativeAndroid(this);

        // Returning here skips initSDK and the loading overlay, so the activity shows no content.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this,"This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        // Registered before initialize, so the CallNative handler is already in place when the
        // game starts.
        setExternalInterfaces();

        if (!nativeAndroid.initialize(getString(R.string.gameIndex))) {
            Toast.makeText(this,"Initialize native failed.",Toast.LENGTH_LONG).show();
            return;
        }

        // The runtime's root layout becomes the base content, and views added later with
        // addContentView are drawn on top of it.
        setContentView(nativeAndroid.getRootFrameLayout());

        // Starts a chain: a successful init triggers login, and a successful login pushes the user
        // JSON to the game.
        initSDK();

        OpenLoadingPanel();
    }
    /**
     * Stacks three screen-sized layers over the game view with addContentView: a center-cropped
     * "bg" drawable, a loading image, and a hint text near the bottom. Later layers draw above
     * earlier ones, and the drawables are looked up by name at runtime.
     */
    private void OpenLoadingPanel()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenHeight = dm.heightPixels;
        final int screenWidth = dm.widthPixels;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backLayout = new LinearLayout(this);
        backLayout.setLayoutParams(layoutParams);
        // The minimum size makes this WRAP_CONTENT layer still cover the whole screen.
        backLayout.setMinimumWidth(screenWidth);
        backLayout.setMinimumHeight(screenHeight);

        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams ivParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(ivParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
        backLayout.addView(imageView);  
        addContentView(backLayout,layoutParams);


        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingLayout = new LinearLayout(this);
        loadingLayout.setLayoutParams(loadingLayoutParams);
        loadingLayout.setMinimumWidth(screenWidth);
        loadingLayout.setMinimumHeight(screenHeight);

        loading = new ImageView(this);
        loading.setImageResource(getResources().getIdentifier("eff000", "drawable", getPackageName()));
        loadingLayout.addView(loading);  
        addContentView(loadingLayout,loadingLayoutParams);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(loading.getLayoutParams());  
        // Puts the image's top-left corner 100 px left of and above the screen center; on a
        // 1080x1920 screen the margins are 440 and 860.
        params.leftMargin = screenWidth/2-100;
        params.topMargin = screenHeight/2-100;
        loading.setLayoutParams(params);



        LinearLayout.LayoutParams loadingtextLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingTextLayout = new LinearLayout(this);
        loadingTextLayout.setLayoutParams(loadingtextLayoutParams);
        loadingTextLayout.setMinimumWidth(screenWidth);
        loadingTextLayout.setMinimumHeight(screenHeight);

        TextView textView = new TextView(this);
        textView.setText("第一次加載資源可能會需較長的時間，遊戲世界的大門正在向您打開！！");
        loadingTextLayout.addView(textView);  
        addContentView(loadingTextLayout,loadingtextLayoutParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(textView.getLayoutParams());  
        textParams.leftMargin = 250;
        // Places the text 80 px above the bottom edge, for example at 1840 on a 1920 px tall
        // screen. The 250 px left margin stays the same at any screen width.
        textParams.topMargin = screenHeight-80;
        textView.setLayoutParams(textParams);

        // Runs once immediately, then every 100 ms; after isLoadingHidden is set it draws one more
        // frame and stops. onDestroy removes it.
        Runnable runnable = new Runnable() {  
            @Override  
            public void run() { 
                RefreshLoadImg();
                if(!isLoadingHidden)     
                    mhandle.postDelayed(this, 100); 
                }  
            };  
        runnable.run();   
    }  
    private int curNum = 0;
    /**
     * Advances one animation frame. curNum goes 1 through 5 and then wraps from 6 back to 0, so
     * after the initial eff000 the images cycle eff001 through eff005 and then eff000 again.
     */
    public void RefreshLoadImg()
    {
        curNum++;
        if(curNum > 5)
            curNum = 0;
        loading.setImageResource(getResources().getIdentifier("eff00"+curNum, "drawable", getPackageName()));
    }
    /**
     * Empties the three overlay layouts but leaves them in the view hierarchy. Setting the flag
     * lets the animation runnable stop after its next frame.
     */
    public void HideLoading()
    {
        backLayout.removeAllViews();
        loadingLayout.removeAllViews();
        loadingTextLayout.removeAllViews();
        isLoadingHidden = true;
        Log.e(TAG,"xxxxxxxxxxxxxxxxxxxxxxxxxx---------------------");
    }

    /**
     * Called when init succeeds, when the game sends op "login", and directly on logout.
     */
    void login() {
        MFSdk.getInstance().Login(this);
    }

    /**
     * Passes the game's payment fields to the SDK's pay center without changing them. The outcome
     * comes back to initSDK's listener as code 3.
     */
    void pay(JSONObject obj) {

        MFSdk.getInstance().OpenPayCenter(this, 
            obj.getString("payWithProductID"), 
            obj.getString("productPrice"), 
            obj.getInteger("level"), 
            obj.getString("exInfor")
        );
    }

    void initSDK() {

        // The listener handles code 1 (init), 2 (login), 3 (pay) and 4 (logout). The "what" label
        // is used only in the log line.
        MFSdk.getInstance().MFInit(this, 
            getString(R.string.appId),
                getString(R.string.appKey),new IMFListenter() {

                @Override
                public void onSuccess(int code,String str) {

                    String what = "No";
                    if(code == 1)
                    {
                        what = "INIT";
                        // Login is chained on init success, so the login flow starts without the
                        // game asking for it.
                        login();
                    }
                    else if(code == 2)
                    {
                        what = "LOGIN";
                        // The SDK's login string is parsed as a JSON object and tagged op "user"
                        // so the game can route it. It is also stored so a later "user" request
                        // gets the same data.
                        JSONObject json = JSONObject.parseObject(str);
                        json.put("op","user");

                        userInfo = json.toJSONString();
                        nativeAndroid.callExternalInterface("CallJS", userInfo);
                    }
                    else if(code == 3)
                    {
                        // A successful payment is only logged here; the game receives no message
                        // for it.
                        what = "PAY";
                    }
                    else if(code == 4)
                    {
                        what = "LOGOUT";
                        // On logout the stored user is cleared, login is started again, and the
                        // game is told to reload with {"op":"reload"}.
                        userInfo = "";

                        MFSdk.getInstance().Login(MainActivity.this);

                        JSONObject json = new JSONObject();
                        json.put("op","reload");

                        nativeAndroid.callExternalInterface("CallJS", json.toJSONString());
                    }

                    Log.e("xxjzxxsucc",what+"--"+str);
                }

                @Override
                public void onFaild(int code, int errcode,String str) {
                    // Failures of any kind are only logged, and no state changes.
                    String what = "No";
                    if(code == 1)
                    {
                        what = "INIT";
                    }
                    else if(code == 2)
                    {
                        what = "LOGIN";
                    }
                    else if(code == 3)
                    {
                        what = "PAY";
                    }
                    else if(code == 4)
                    {
                        what = "LOGOUT";
                    }

                    Log.e("xxjzxxfail",what+"--"+errcode + "--" + str);
                }
             });
    }
    void logEvent(String val) {
        MFSdk.getInstance().LogEvent(this,val);
    }
    void setRole(JSONObject obj) {
        // Forwards server id, server name, role and the new-role flag from a "role" message.
        MFSdk.getInstance().updateUserInfo(obj.getString("serverId"), obj.getString("sname"), obj.getString("role"),obj.getBoolean("isNew"));
    }
    void onGuideFinish() {

    }

    @Override
	protected void onPause() {
		super.onPause();
        // Pauses the game runtime and notifies the SDK; onResume reverses both steps.
        nativeAndroid.pause();
        
		MFSdk.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        nativeAndroid.resume();

		MFSdk.getInstance().onResume(this);
	}

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {                     
            // Back tells the runtime to exit and then ends the whole process, so the super call
            // below is reached only for other keys.
            nativeAndroid.exitGame();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setExternalInterfaces() {
        // Each message is expected to be a JSON object with a string "op". Ops not listed below
        // are ignored.
        nativeAndroid.setExternalInterface("CallNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG,message);
                JSONObject obj = JSONObject.parseObject(message);

                String op = obj.getString("op");
                
                if (op.equals("user")) {
                    // Replies only after a login has happened. Before that, the user JSON reaches
                    // the game when the login-success callback pushes it.
                    if(userInfo.length() > 0)
                        nativeAndroid.callExternalInterface("CallJS", userInfo);
                }
                else if (op.equals("pay")) {
                    pay(obj);
                }
                else if (op.equals("role")) {
                    setRole(obj);
                }
                else if (op.equals("login")) {
                    login();
                }
                else if (op.equals("event")) {
                    logEvent(obj.getString("val"));
                }
                else if(op.equals("hideloading"))
                {
                    HideLoading();
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        
        MFSdk.getInstance().onDestory(this);
        // Passing null clears every pending callback and message on this handler, including the
        // next animation frame.
        mhandle.removeCallbacksAndMessages(null);
        super.onDestroy();  
    }
}
