// A plain stand-in for Google Play services' analytics Tracker so the app's code runs here; it reports nothing anywhere.
// A hit is kept in memory only: the last one sent can be read back.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        lastHit = hit;
    }

    public synchronized Map<String, String> getLastHit() {
        return lastHit;
    }
}
