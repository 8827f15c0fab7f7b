/*
 * Serializable pair of an event name and a tracking address, both null until set.
 */
package com.sohu.news.ads.sdk.model;

import java.io.Serializable;

public class Tracking implements Serializable {

    private static final long serialVersionUID = 2964928296743024418L;

    /**
     * Public as well as wrapped by accessors; OffsetTracking.toString reads event and trackingUrl
     * directly, so renaming or hiding them breaks the subclass.
     */
    public String event;
    public String trackingUrl;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    @Override
    public String toString() {
        return "" + event + "\", \"trackingUrl\":\"" + trackingUrl + "\"}";
    }


}
