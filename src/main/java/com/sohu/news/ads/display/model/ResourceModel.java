/*
 * Both maps start null. The example prints resourceMap and passes trackingMap on to the JSON
 * loader.
 */
package com.sohu.news.ads.display.model;

import java.util.HashMap;

/**
 * 展示广告：上报用的参数和展示用的物料
 */
public class ResourceModel {
    public HashMap<String, String> trackingMap;
    public HashMap<String, String> resourceMap;
}
