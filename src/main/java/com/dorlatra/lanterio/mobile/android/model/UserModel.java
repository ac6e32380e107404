/*
 * Holds one user's profile, plan and registration state as a mutable bean, with one getter and
 * setter per field. Every String setter routes its argument through AppHelper.checkNull before
 * storing it, while the int, float and Boolean setters store their argument unchanged. getName and
 * getGender derive their result from other fields instead of returning a stored value, so neither
 * reflects what setName or setGender received. The class has no required call order: any field not
 * yet set keeps its Java default or its initializer.
 */
package com.dorlatra.lanterio.mobile.android.model;

import android.text.TextUtils;

import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class UserModel {
    private String id;
    /**
     * Plain string fields; each setter for them passes the incoming value through
     * AppHelper.checkNull first. The registration-complete fields are kept as strings rather than
     * booleans, so callers compare text.
     */
    private String user_number, fname, lname, user_email, challenge, activity_level, gender, country_id,food_weakness, eating_style, food_peference, user_register_complete,
            diet_registration_complete,name, workout_registration_complete, plan_name, referral_code, cartid, country_name, state, city, plan_activate_time;
    /**
     * Kept in memory only: transient keeps it out of the JSON stored on the device.
     */
    private transient String password;
    /**
     * height_feet and height_inches get no initializer and start at 0; height is kept as two
     * separate integers with no conversion between them.
     */
    private int height_feet, height_inches, credit_points = 0, is_renew_client = 0;
    /**
     * valid has no initializer, so isValid returns null until setValid is called, while the two
     * availability flags start as false.
     */
    private Boolean valid, is_workout_available = false, is_diet_available = false;
    private String plan_start_date, plan_end_date;
    private float weight;


    public String getCountry_id() {
        return country_id;
    }

    public void setCountry_id(String country_id) {
        this.country_id =  AppHelper.checkNull(country_id);
    }

    /**
     * Despite the "is" prefix this returns the int flag itself, 0 unless setRenewClient stored
     * something else.
     */
    public int isRenewClient() {
        return is_renew_client;
    }

    public void setRenewClient(int is_renew_client) {
        this.is_renew_client = is_renew_client;
    }

    public Boolean isWorkoutAvailable() {
        return is_workout_available;
    }

    public void setWorkoutAvailable(Boolean is_workout_available) {
        this.is_workout_available = is_workout_available;
    }

    public Boolean isDietAvailable() {
        return is_diet_available;
    }

    public void setDietAvailable(Boolean is_diet_available) {
        this.is_diet_available = is_diet_available;
    }

    public int getCreditPoints() {
        return credit_points;
    }

    public void setCreditPoints(int credit_points) {
        this.credit_points = credit_points;
    }

    /**
     * Rebuilds the name field from fname and lname on every call, overwriting whatever setName
     * stored. A part is skipped when it is empty or equals "null" in any case. For example, fname
     * "Ana" with lname "NULL" gives "Ana". An empty fname with lname "Lee" gives " Lee", because
     * the space is added together with the last name.
     */
    public String getName() {
        name = "";
        if (!TextUtils.isEmpty(getFname()) && !getFname().equalsIgnoreCase("null"))
            name += getFname();
        if (!TextUtils.isEmpty(getLname()) && !getLname().equalsIgnoreCase("null"))
            name += " " + getLname();
        return name;
    }

    /**
     * The stored value only lasts until the next getName call, which replaces it with the fname
     * and lname combination.
     */
    public void setName(String name) {
        this.name =  AppHelper.checkNull(name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id =  AppHelper.checkNull(id);
    }

    /**
     * Returns the boxed value, so callers that unbox it need setValid to have been called first.
     */
    public Boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public String getUserNumber() {
        return user_number;
    }

    public void setUserNumber(String user_number) {
        this.user_number = AppHelper.checkNull(user_number);
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = AppHelper.checkNull(fname);
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = AppHelper.checkNull(lname);
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge =  AppHelper.checkNull(challenge);
    }

    public String getActivityLevel() {
        return activity_level;
    }

    public void setActivityLevel(String activity_level) {
        this.activity_level = AppHelper.checkNull(activity_level);
    }

    public int getHeightInches() {
        return height_inches;
    }

    public void setHeightInches(int height_inches) {
        this.height_inches = height_inches;
    }

    public int getHeightFeet() {
        return height_feet;
    }

    public void setHeightFeet(int height_feet) {
        this.height_feet = height_feet;
    }

    public String getFoodWeakness() {
        return food_weakness;
    }

    public void setFoodWeakness(String food_weakness) {
        this.food_weakness =  AppHelper.checkNull(food_weakness);
    }

    public String getEatingStyle() {
        return eating_style;
    }

    public void setEatingStyle(String eating_style) {
        this.eating_style = AppHelper.checkNull(eating_style);
    }

    public String getUserEmail() {
        return user_email;
    }

    public void setUserEmail(String user_email) {
        this.user_email = AppHelper.checkNull(user_email);
    }

    public String getFoodPreference() {
        return food_peference;
    }

    public void setFoodPreference(String food_peference) {
        this.food_peference = AppHelper.checkNull(food_peference);
    }

    public String getUserRegisterComplete() {
        return user_register_complete;
    }

    public void setUserRegisterComplete(String user_register_complete) {
        this.user_register_complete = AppHelper.checkNull(user_register_complete);
    }

    public String getPlanStartDate() {
        return plan_start_date;
    }

    public void setPlanStartDate(String plan_start_date) {
        this.plan_start_date = AppHelper.checkNull(plan_start_date);
    }

    public String getPlanEndDate() {
        return plan_end_date;
    }

    public void setPlanEndDate(String plan_end_date) {
        this.plan_end_date = AppHelper.checkNull(plan_end_date);
    }

    public String getDietRegisterComplete() {
        return diet_registration_complete;
    }

    public void setDietRegisterComplete(String diet_registration_complete) {
        this.diet_registration_complete = AppHelper.checkNull(diet_registration_complete);
    }


    public String getWorkoutRegisterComplete() {
        return workout_registration_complete;
    }

    public void setWorkoutRegisterComplete(String workout_registration_complete) {
        this.workout_registration_complete = AppHelper.checkNull(workout_registration_complete);
    }

    public String getPlanName() {
        return plan_name;
    }

    public void setPlanName(String plan_name) {
        this.plan_name =  AppHelper.checkNull(plan_name);
    }

    public String getReferralCode() {
        return referral_code;
    }

    public void setReferralCode(String referral_code) {
        this.referral_code =  AppHelper.checkNull(referral_code);
    }

    public String getCartId() {
        return cartid;
    }

    public void setCartId(String cartid) {
        this.cartid = AppHelper.checkNull(cartid);
    }

    public String getCountryName() {
        return country_name;
    }

    public void setCountryName(String country_name) {
        this.country_name = AppHelper.checkNull(country_name);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = AppHelper.checkNull(state);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = AppHelper.checkNull(city);
    }

    public String getPlanActivateTime() {
        return plan_activate_time;
    }

    public void setPlanActivateTime(String plan_activate_time) {
        this.plan_activate_time = AppHelper.checkNull(plan_activate_time);
    }

    // gender code "1" means male, anything else female
    public String getGender() {
        // equalsIgnoreCase against "1" means only the exact text "1" maps to "M". "2", an empty
        // string or any other code all give "F".
        return (gender.equalsIgnoreCase("1") ? "M" : "F");
    }

    public void setGender(String gender) {
        this.gender = AppHelper.checkNull(gender);
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Unlike the other fields, this one is not part of the serialized form, so after the object is
     * restored from storage it holds null until it is set again.
     */
    public void setPassword(String password) {
        this.password = AppHelper.checkNull(password);
    }
}
