/*
 * Initialising this module only passes the Context on to CountUtils.init.
 */
package com.sohu.adsdk.upload;

import android.content.Context;

import com.sohu.adsdk.upload.util.CountUtils;

/**
 * 上传模块入口
 */
public class UploadPostData {

    public static void init(Context context) {
        CountUtils.init(context);
    }
}
