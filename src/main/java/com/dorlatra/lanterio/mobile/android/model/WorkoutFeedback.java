/*
 * Carries the result of one workout session: uid, edate, the workout time, a completion percentage
 * and an array of WorkoutSummary entries. Each setter stores its argument as given. The array is
 * kept by reference, so later changes to it are visible through getWorkoutsummary.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class WorkoutFeedback {
    private String uid, edate;
    private int workouttime;
    private double percentcomplete;
    private WorkoutSummary[] workoutsummary;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEdate() {
        return edate;
    }

    public void setEdate(String edate) {
        this.edate = edate;
    }

    public int getWorkouttime() {
        return workouttime;
    }

    public void setWorkouttime(int workouttime) {
        this.workouttime = workouttime;
    }

    public double getPercentcomplete() {
        return percentcomplete;
    }

    public void setPercentcomplete(double percentcomplete) {
        this.percentcomplete = percentcomplete;
    }

    public WorkoutSummary[] getWorkoutsummary() {
        return workoutsummary;
    }

    public void setWorkoutsummary(WorkoutSummary[] workoutsummary) {
        this.workoutsummary = workoutsummary;
    }
}
