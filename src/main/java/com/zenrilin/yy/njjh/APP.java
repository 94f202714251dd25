/*
 * Configures the MFSdk singleton once per process when the application starts: sets its flags,
 * initializes it with USD currency, then activates it with the appId resource.
 */
package com.zenrilin.yy.njjh;

import android.app.Application;

import com.dropbox.mfsdk.MFSdk;

public class APP extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        MFSdk.getInstance().setChessClass(false);
        MFSdk.getInstance().setStatistics(true);
        MFSdk.getInstance().setDebug(false);
        MFSdk.getInstance().setIsNeedHideNav(true);

        //统一货币 USD美元
        MFSdk.getInstance().AppInit(this,"USD");

        MFSdk.getInstance().ActiveApp(this,getString(R.string.appId));
    }
}
