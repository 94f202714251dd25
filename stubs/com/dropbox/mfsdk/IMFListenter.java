// Stand-in for the MFSdk login and pay SDK's listener (a sign-in and billing service).
package com.dropbox.mfsdk;

public interface IMFListenter {

    void onSuccess(int code, String str);

    void onFaild(int code, int errcode, String str);
}
