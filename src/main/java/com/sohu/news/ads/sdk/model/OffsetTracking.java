/*
 * Adds an integer offset, 0 by default, to the event and tracking address inherited from Tracking.
 * It keeps Tracking's serializable form under its own serialVersionUID.
 */
package com.sohu.news.ads.sdk.model;

public class OffsetTracking extends Tracking {

    private static final long serialVersionUID = -1289478562292298042L;

    private int offset;


    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "{\"offset\":\"" + offset + "" + event + "\", \"trackingUrl\":\"" + trackingUrl + "\"}";
    }

}
