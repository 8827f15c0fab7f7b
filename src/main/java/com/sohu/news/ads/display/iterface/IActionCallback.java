/*
 * The callback type that IDisplayLoader.requestNewsMraidImageText takes, with three methods.
 */
package com.sohu.news.ads.display.iterface;

import java.util.HashMap;

/**
 * 新闻图文广告回调
 */
public interface IActionCallback {
    void CallBack(String itemspaceid, HashMap<String, Object> map);

    void CallBackStatus(boolean status);

    void noImageTextAds(String apid, String impid, String newschn, String appchn);
}
