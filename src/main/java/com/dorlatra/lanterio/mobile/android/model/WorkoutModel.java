/*
 * Describes one workout: its settings, its date and id, the JSON arrays for equipment, audio
 * sequence and targets, the Exercise array, and a calorie figure. Setters store references without
 * copying or checking them. getTargetString and getCaloriesBurnt format stored data for display;
 * neither changes any state.
 */
package com.dorlatra.lanterio.mobile.android.model;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class WorkoutModel {
    private JSONArray equipments, audiodataseq, target;
    private String settingsType, settingsTime, date, wrkid;
    private Exercise[] exercise;
    /**
     * Starts at 0, so getCaloriesBurnt returns "0" until a value is set.
     */
    private double settingsCaloriesBurnt=0;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public String getSettingsType() {
        return settingsType;
    }

    public void setSettingsType(String settingsType) {
        this.settingsType = settingsType;
    }

    public String getSettingsTime() {
        return settingsTime;
    }

    public void setSettingsTime(String settingsTime) {
        this.settingsTime = settingsTime;
    }

    public JSONArray getEquipments() {
        return equipments;
    }

    public void setEquipments(JSONArray equipments) {
        this.equipments = equipments;
    }

    public Exercise[] getExercise() {
        return exercise;
    }

    public void setExercise(Exercise[] exercise) {
        this.exercise = exercise;
    }

    public JSONArray getTarget() {
        return target;
    }

    public void setTarget(JSONArray target) {
        this.target = target;
    }

    public JSONArray getAudioDataSequence() {
        return audiodataseq;
    }

    public void setAudioDataSequence(JSONArray audiodataseq) {
        this.audiodataseq = audiodataseq;
    }

    /**
     * Joins the target entries in order, capitalizing each word of each entry with WordUtils and
     * placing ", " between entries. For example, ["upper body", "core"] gives "Upper Body, Core",
     * and an empty array gives "".
     */
    public String getTargetString(){
        String t="";
        for (int i=0; i<target.length();i++){
            try {
                // When getString throws for an entry, the exception is printed and that entry adds
                // neither text nor its following separator.
                t += WordUtils.capitalize(target.getString(i));
                if(i<target.length()-1)
                    t+=", ";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    public double getSettingsCaloriesBurnt() {
        return settingsCaloriesBurnt;
    }

    public void setSettingsCaloriesBurnt(double settingsCaloriesBurnt) {
        this.settingsCaloriesBurnt = settingsCaloriesBurnt;
    }

    public String getCaloriesBurnt() {
        // Math.round rounds half up to a long, so 152.5 shows as "153" and 152.4 as "152".
        return String.valueOf(Math.round(settingsCaloriesBurnt));
    }

    public String getWorkoutId() {
        return wrkid;
    }

    public void setWorkoutId(String wrkid) {
        this.wrkid = wrkid;
    }
}
