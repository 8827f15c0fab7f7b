/*
 * Every method takes the ad's field map. Only adLoad returns a map, which the example prints after
 * passing in a ResourceModel's trackingMap.
 */
package com.sohu.news.ads.display.iterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 由广告Json数据生成物料并上报的Loader
 */
public interface IJsonAdsLoader {
    Map<String, String> adLoad(HashMap<String, String> map);

    void adShow(HashMap<String, String> map);

    void adClick(HashMap<String, String> map);

    void phoneAdClick(HashMap<String, String> map);

    void adClose(HashMap<String, String> map);

    void videoPlay(HashMap<String, String> map);
}
