/*
 * Each event takes the ad's field map. Load, click, tel-click and video-play also take a list of
 * strings, while show, close, interest and no-ad take the map alone.
 */
package com.sohu.news.ads.display.iterface;

import java.util.ArrayList;
import java.util.Map;

/**
 * 曝光追踪器
 */
public interface ITracking {
    void exposeLoad(Map<String, String> adMap, ArrayList<String> imp_list);

    void exposeShow(Map<String, String> adMap);

    void exposeClick(Map<String, String> adMap, ArrayList<String> click_imp_list);

    void exposeTelClick(Map<String, String> adMap, ArrayList<String> click_imp_list);

    void exposeClose(Map<String, String> adMap);

    void exposeVideoPlay(Map<String, String> adMap, ArrayList<String> trackings);

    void exposeInterest(Map<String, String> adMap);

    void exposeNoAd(Map<String, String> adMap);
}
