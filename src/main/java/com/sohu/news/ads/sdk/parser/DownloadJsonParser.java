/*
 * Converts a JSON response whose data field holds app details into a flat string map, copying only
 * the keys that are present. parse delegates to the static parseDownloadMap.
 */
package com.sohu.news.ads.sdk.parser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sohu.news.ads.sdk.log.Logger;

public class DownloadJsonParser extends BaseParser<JSONObject, Map<String, String>>{

    @Override
    public Map<String, String> parse(JSONObject entity) {
        return parseDownloadMap(entity);
    }

    /**
    * Reads the app fields found under "data" into a flat map; returns null if parsing fails.
    * */
    public static Map<String,String> parseDownloadMap(JSONObject downloadJsonObj){
        Map<String, String> downloadMap = null;
        Logger.debug("parserDownloadJsonObj..."+downloadJsonObj);
        try {
            downloadMap = new HashMap<String, String>();
            // getString turns the data value into text, which is then parsed again, so data may be
            // a nested object or a string holding JSON. A missing data key ends in the catch.
            JSONObject dataJsonObj = new JSONObject(downloadJsonObj.getString("data"));

            if(dataJsonObj.has("app_pics")){
                JSONArray jsonArr = dataJsonObj.getJSONArray("app_pics");
                // When several pictures have type icon, each overwrites the last, so the final
                // icon entry wins.
                for(int i = 0; i < jsonArr.length(); i++){
                    JSONObject tmpJsonObj = jsonArr.getJSONObject(i);
                    if(tmpJsonObj.has("type") && "icon".equals(tmpJsonObj.getString("type")) &&
                            tmpJsonObj.has("url") && tmpJsonObj.getString("url") != null){
                        downloadMap.put("icon",tmpJsonObj.getString("url"));
                    }
                }
            }
            // Values are copied as strings under the same key names, so a numeric size such as
            // 2048 comes out as "2048".
            if(dataJsonObj.has("app_name")){
                downloadMap.put("app_name",dataJsonObj.getString("app_name"));
            }
            if(dataJsonObj.has("size")){
                downloadMap.put("size",dataJsonObj.getString("size"));
            }
            if(dataJsonObj.has("desc")){
                downloadMap.put("desc",dataJsonObj.getString("desc"));
            }
            if(dataJsonObj.has("download_url")){
                downloadMap.put("download_url",dataJsonObj.getString("download_url"));
            }
            if(dataJsonObj.has("app_id")){
                downloadMap.put("app_id",dataJsonObj.getString("app_id"));
            }
        }catch(Exception e){
            Logger.error(e);
            downloadMap = null;
        }
        return downloadMap;
    }
}
