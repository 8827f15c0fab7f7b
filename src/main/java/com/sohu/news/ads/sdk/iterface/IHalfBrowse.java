/*
 * Half-screen browser contract: set its parent view, query it, close it, destroy it.
 */
package com.sohu.news.ads.sdk.iterface;

import android.view.ViewGroup;

/**
 * 半屏浏览器
 */
public interface IHalfBrowse {
    void setHalfParentView(ViewGroup parentView);

    boolean hasHalfBrowse();

    void closeHalfBrowse();

    void destoryHalfBrowse();
}
