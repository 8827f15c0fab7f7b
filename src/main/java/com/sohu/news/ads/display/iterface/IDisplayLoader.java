/*
 * adLoad takes the host url separately from its params and may throw SdkException. The show,
 * click, phone-click and close calls each take a ResourceModel, such as the one delivered to
 * IDisplayCallback.onSuccess.
 */
package com.sohu.news.ads.display.iterface;

import com.sohu.news.ads.display.model.ResourceModel;
import com.sohu.news.ads.sdk.exception.SdkException;

import java.util.HashMap;

/**
 * 展示广告Loader
 */
public interface IDisplayLoader {
    void adLoad(String hostUrl, HashMap<String, String> mParams, IDisplayCallback callBack)
            throws SdkException;

    void adShow(ResourceModel rm);

    void adClick(ResourceModel rm);

    void phoneAdClick(ResourceModel rm);

    void adClose(ResourceModel rm);

    void requestNewsMraidImageText(String url, HashMap<String, String> mParams,
            IActionCallback callBack) throws SdkException;
}
