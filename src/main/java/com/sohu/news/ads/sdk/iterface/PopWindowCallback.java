/*
 * Pause-ad pop-up callbacks: whether it opened, and when it closed.
 */
package com.sohu.news.ads.sdk.iterface;

/**
 * 暂停广告弹窗回调
 */
public interface PopWindowCallback {
    void onOpenResult(boolean isOpened);

    void onClosed();
}
