/*
 * Chrome client that asks the user in a dialog before a page gets location access.
 */
package com.sohu.adsdk.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class SohuWebChromeClient extends WebChromeClient {
    private final Context mContext;

    public SohuWebChromeClient(Context context) {
        mContext = context;
    }

    /** 网页请求地理位置时先询问用户，只有用户允许才授予，且不保存这次选择。 */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener: only the positive button grants access, and
                // false keeps the choice from being remembered, so a later request asks again.
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        new AlertDialog.Builder(mContext).setMessage(origin + " 想要获取您的位置")
                .setPositiveButton("允许", answer).setNegativeButton("拒绝", answer).show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
