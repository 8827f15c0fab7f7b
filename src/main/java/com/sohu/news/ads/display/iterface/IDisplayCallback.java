/*
 * IDisplayLoader.adLoad takes this; the example shows the received ResourceModel in onSuccess.
 */
package com.sohu.news.ads.display.iterface;

import com.sohu.news.ads.display.model.ResourceModel;

/**
 * 展示广告加载回调
 */
public interface IDisplayCallback {
    void onSuccess(ResourceModel rm);

    void onFail();
}
