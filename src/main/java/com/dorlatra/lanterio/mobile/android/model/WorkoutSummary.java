/*
 * Holds two strings, eid and set, with plain getters and setters; WorkoutFeedback carries an array
 * of these.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class WorkoutSummary {
    private String eid;
    private String set;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }
}
