/*
 * A lazily created singleton that holds no other state. Each lookup reads key + ".png" from
 * resources next to this class and decodes a fresh bitmap.
 */
package com.sohu.adsdk.webview.utils;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * WebView 用到的按钮图片：与key同名的png（占位图：一个纯色图形，上面写一个词），随SDK的jar发布
 */
public class SohuDrawable {

    private static SohuDrawable instance;

    public static synchronized SohuDrawable getInstance() {
        if (instance == null) {
            instance = new SohuDrawable();
        }
        return instance;
    }

    /**
     * @param key SohuWebViewConst 中的图片key
     * @return 每次调用返回一个新的Drawable，没有该图片时为null
     */
    public Drawable getBinaryDrawable(String key) {
        try {
            // The name is relative, so it resolves inside this class's package path. For example,
            // key titlewebview_closebtn reads titlewebview_closebtn.png from there.
            InputStream in = SohuDrawable.class.getResourceAsStream(key + ".png");
            try {
                return new BitmapDrawable(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            WebViewLog.printeException(e);
            return null;
        }
    }
}
