/*
 * Mutable set of values for building an ad request: a host, several string identifiers and a map
 * of extra parameters. Every field starts null, and nothing here checks or fills them. setParams
 * keeps the map reference it is given, and getParams returns that same map, so later changes by
 * the caller to that map show up here. Unlike the ad model classes, it is not Serializable.
 */
package com.sohu.news.ads.sdk.model;

import java.util.HashMap;

public class AdRequestComponent {
    private String host;
    private String cid;
    private String appchn;
    private String gbcode;
    private String adps;
    private String adapterId;

    private HashMap<String, String> params;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getAppchn() {
        return appchn;
    }

    public void setAppchn(String appchn) {
        this.appchn = appchn;
    }

    public String getGbcode() {
        return gbcode;
    }

    public void setGbcode(String gbcode) {
        this.gbcode = gbcode;
    }

    public String getAdps() {
        return adps;
    }

    public void setAdps(String adps) {
        this.adps = adps;
    }

    public String getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(String adapterId) {
        this.adapterId = adapterId;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

}
