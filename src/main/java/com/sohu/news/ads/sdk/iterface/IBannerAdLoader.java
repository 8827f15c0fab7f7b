/*
 * Banner loader contract: load into a parent view with parameters and a listener, attach a
 * half-screen browser, release.
 */
package com.sohu.news.ads.sdk.iterface;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Banner广告Loader
 */
public interface IBannerAdLoader {
    void loadBannerAd(ViewGroup parentView, Activity activity, HashMap<String, String> map,
            boolean openSlideInteracte, IBannerAdListener listener);

    void setIHalfBrowse(IHalfBrowse iHalfBrowse);

    void destoryAd();
}
