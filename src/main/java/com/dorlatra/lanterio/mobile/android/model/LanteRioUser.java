/*
 * Holds one user's profile, mostly as String fields, with a getter and setter for each. Every
 * String setter passes its argument through AppHelper.checkNull and stores the result. The int,
 * Boolean and TrackWeight[] setters store their values unchanged. Getters return stored values as
 * they are, except getName, which rebuilds the full name from the first and last names on each
 * call, and getGender, which maps the stored code to "M" or "F". Fields that are never set keep
 * the Java default of null, apart from the two ints, which start at 0, and the two Boolean flags,
 * which start at false.
 */
package com.dorlatra.lanterio.mobile.android.model;

import android.text.TextUtils;

import com.dorlatra.lanterio.mobile.android.helper.AppHelper;

public class LanteRioUser {
	
	private String user_id, user_email,user_password,user_group,user_signup_activity;
	/**
	 * name has no setter and is written only by getName, which overwrites it on each call, so the
	 * field holds whatever the last getName call produced.
	 */
	private String lanterio_user, first_name, last_name, name, height, gender, user_number, user_dob, cuisine,food_weakness,eating_style;
	private String exercise_level, challenge, food_preference, food_convenience, exercise_type, activity_level;
	private String user_use_weight_calorie, user_calorie_group, city,state, country, food_allergies;
	/**
	 * target_weight and the time fields are kept as text, and nothing in this class parses or
	 * validates them as numbers or dates.
	 */
	private String target_weight, initial_login_time, signup_reason, preferred_communication_medium, preferred_communication_time;
	private String welcome_email_sent, guideline_email_sent, user_sms_enable,user_diet_plan_mail, newsletter_subscription_status;
	private String user_extra, user_meals, post_workout, exercise_days, meal_days, plan_season;
	private String device_id, timezone, user_registration_complete, workout_registration_complete, diet_registration_complete;
	private String plan_activate_time, referral_shared_txt;
	/**
	 * Both ints start at 0, and their setters accept any int with no range check, including
	 * negatives.
	 */
	private int credit_points = 0, is_renew_client = 0;
	/**
	 * The array is stored and returned by reference with no copy, so changes a caller makes to its
	 * elements are seen through this user as well.
	 */
	private TrackWeight[] weight_details;
	/**
	 * These are boxed flags that start at false, but their setters accept null, so
	 * isWorkoutAvailable and isDietAvailable can return null, and unboxing that result to a
	 * boolean would throw NullPointerException.
	 */
	private Boolean is_workout_available = false, is_diet_available = false;
	
	/**
	 * Returns the raw int exactly as set, not a boolean, and gives 0 until setRenewClient is
	 * called.
	 */
	public int isRenewClient() {
		return is_renew_client;
	}

	public void setRenewClient(int is_renew_client) {
		this.is_renew_client = is_renew_client;
	}

	/**
	 * Rebuilds the value from the current first and last names on every call, so later calls to
	 * setFirstName or setLastName always show up in the result.
	 */
	public String getName() {
		
		// Reset first so the result never carries text over from an earlier call.
		name = "";
		
		// TextUtils.isEmpty treats null and "" as empty, and the literal text "null" in any letter
		// case is skipped as well, so a first name of "NULL" adds nothing.
		if (!TextUtils.isEmpty(getFirstName()) && !getFirstName().equalsIgnoreCase("null")) {
			
			name += getFirstName();
		} 
		
		// The space is added only together with a last name. First "Asha" and last "Rao" give
		// "Asha Rao", first "Asha" alone gives "Asha", last "Rao" alone gives " Rao" with a
		// leading space, and neither name gives "".
		if (!TextUtils.isEmpty(getLastName()) && !getLastName().equalsIgnoreCase("null")) {
			
			name += " "+ getLastName();
			
		}
		
		return name;
	}
	
	public String getUserId() {
		return user_id;
	}

	public void setUserId(String user_id) {
		this.user_id = AppHelper.checkNull(user_id);
		
	}
	
	public String getUserEmail() {
		return user_email;
	}

	public void setUserEmail(String user_email) {
		this.user_email = AppHelper.checkNull(user_email);
	}
	
	public String getUserPassword() {
		return user_password;
	}

	public void setUserPassword(String user_password) {
		this.user_password = AppHelper.checkNull(user_password);
	}
	
	public String getUserGroup() {
		return user_group;
	}

	public void setUserGroup(String user_group) {
		this.user_group = AppHelper.checkNull(user_group);
	}
	
	public String getUserSignupActivity() {
		return user_signup_activity;
	}

	public void setUserSignupActivity(String user_signup_activity) {
		this.user_signup_activity = AppHelper.checkNull(user_signup_activity);
	}

	public String getLanterioUser() {
		return lanterio_user;
	}

	public void setLanterioUser(String lanterio_user) {
		this.lanterio_user = AppHelper.checkNull(lanterio_user);
	}

	public String getFirstName() {
		return first_name;
	}

	public void setFirstName(String first_name) {
		this.first_name = AppHelper.checkNull(first_name);
	}

	public String getLastName() {
		return last_name;
	}

	public void setLastName(String last_name) {
		this.last_name = AppHelper.checkNull(last_name);
	}

	/**
	 * Only a stored value equal to "1", ignoring case, gives "M", and any other string, such as
	 * "0", "2" or "", gives "F". The field is dereferenced directly, so it must be non-null when
	 * this runs.
	 */
	public String getGender() {
	
		return (gender.equalsIgnoreCase("1")) ? "M" : "F";
	}

	public void setGender(String gender) {
		this.gender = AppHelper.checkNull(gender);
	}
	
	public String getHeight() {
		return height;
	}

	/**
	 * Height is stored as text, and no unit or numeric format is enforced here.
	 */
	public void setHeight(String height) {
		this.height = AppHelper.checkNull(height);
	}
	
	public String getUserNumber() {
		return user_number;
	}

	public void setUserNumber(String user_number) {
		this.user_number = AppHelper.checkNull(user_number);
	}
	
	public String getUserDob() {
		return user_dob;
	}

	public void setUserDob(String user_dob) {
		this.user_dob = AppHelper.checkNull(user_dob);
	}

	public String getCuisine() {
		return cuisine;
	}

	public void setCuisine(String cuisine) {
		this.cuisine = AppHelper.checkNull(cuisine);
	}

	public String getFoodWeakness() {
		return food_weakness;
	}

	public void setFoodWeakness(String food_weakness) {
		this.food_weakness = AppHelper.checkNull(food_weakness);
	}
	
	public String getEatingStyle() {
		return eating_style;
	}

	public void setEatingStyle(String eating_style) {
		this.eating_style = AppHelper.checkNull(eating_style);
	}

	public String getExerciseLevel() {
		return exercise_level;
	}

	public void setExerciseLevel(String exercise_level) {
		this.exercise_level = AppHelper.checkNull(exercise_level);
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = AppHelper.checkNull(challenge);
	}

	public String getFoodPreference() {
		return food_preference;
	}

	public void setFoodPreference(String food_preference) {
		this.food_preference = AppHelper.checkNull(food_preference);
	}

	public String getFoodConvenience() {
		return food_convenience;
	}

	public void setFoodConvenience(String food_convenience) {
		this.food_convenience = AppHelper.checkNull(food_convenience);
	}

	public String getExerciseType() {
		return exercise_type;
	}

	public void setExerciseType(String exercise_type) {
		this.exercise_type = AppHelper.checkNull(exercise_type);
	}

	public String getActivityLevel() {
		return activity_level;
	}

	public void setActivityLevel(String activity_level) {
		this.activity_level = AppHelper.checkNull(activity_level);
	}

	public String getUserUseWeightCalorie() {
		return user_use_weight_calorie;
	}

	public void setUserUseWeightCalorie(String user_use_weight_calorie) {
		this.user_use_weight_calorie = AppHelper.checkNull(user_use_weight_calorie);
	}

	public String getUserCalorieGroup() {
		return user_calorie_group;
	}

	public void setUserCalorieGroup(String user_calorie_group) {
		this.user_calorie_group = AppHelper.checkNull(user_calorie_group);
	}
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = AppHelper.checkNull(city);
	}
	
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = AppHelper.checkNull(state);
	}
	
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = AppHelper.checkNull(country);
	}

	public String getFoodAllergies() {
		return food_allergies;
	}

	public void setFoodAllergies(String food_allergies) {
		this.food_allergies = AppHelper.checkNull(food_allergies);
	}

	public String getTargetWeight() {
		return target_weight;
	}

	public void setTargetWeight(String target_weight) {
		this.target_weight = AppHelper.checkNull(target_weight);
	}

	public String getInitialLoginTime() {
		return initial_login_time;
	}

	public void setInitialLoginTime(String initial_login_time) {
		this.initial_login_time = AppHelper.checkNull(initial_login_time);
	}

	public String getSignupReason() {
		return signup_reason;
	}

	public void setSignupReason(String signup_reason) {
		this.signup_reason = AppHelper.checkNull(signup_reason);
	}

	public String getPreferredCommunicationMedium() {
		return preferred_communication_medium;
	}

	public void setPreferredCommunicationMedium(String preferred_communication_medium) {
		this.preferred_communication_medium = AppHelper.checkNull(preferred_communication_medium);
	}

	public String getPreferredCommunicationTime() {
		return preferred_communication_time;
	}

	public void setPreferredCommunicationTime(String preferred_communication_time) {
		this.preferred_communication_time = AppHelper.checkNull(preferred_communication_time);
	}

	public String getWelcomeEmailSent() {
		return welcome_email_sent;
	}

	public void setWelcomeEmailSent(String welcome_email_sent) {
		this.welcome_email_sent = AppHelper.checkNull(welcome_email_sent);
	}

	public String getGuidelineEmailSent() {
		return guideline_email_sent;
	}

	public void setGuidelineEmailSent(String guideline_email_sent) {
		this.guideline_email_sent = AppHelper.checkNull(guideline_email_sent);
	}

	public String getUserSmsEnable() {
		return user_sms_enable;
	}

	public void setUserSmsEnable(String user_sms_enable) {
		this.user_sms_enable = AppHelper.checkNull(user_sms_enable);
	}
	
	public String getUserDietPlanMail() {
		return user_diet_plan_mail;
	}

	public void setUserDietPlanMail(String user_diet_plan_mail) {
		this.user_diet_plan_mail = AppHelper.checkNull(user_diet_plan_mail);
	}

	public String getNewsletterSubscriptionStatus() {
		return newsletter_subscription_status;
	}

	public void setNewsletterSubscriptionStatus(String newsletter_subscription_status) {
		this.newsletter_subscription_status = AppHelper.checkNull(newsletter_subscription_status);
	}

	public String getUserExtra() {
		return user_extra;
	}

	public void setUserExtra(String user_extra) {
		this.user_extra = AppHelper.checkNull(user_extra);
	}

	public String getUserMeals() {
		return user_meals;
	}

	public void setUserMeals(String user_meals) {
		this.user_meals = AppHelper.checkNull(user_meals);
	}

	public String getPostWorkout() {
		return post_workout;
	}

	public void setPostWorkout(String post_workout) {
		this.post_workout = AppHelper.checkNull(post_workout);
	}

	public String getExerciseDays() {
		return exercise_days;
	}

	public void setExerciseDays(String exercise_days) {
		this.exercise_days = AppHelper.checkNull(exercise_days);
	}

	public String getMealDays() {
		return meal_days;
	}

	public void setMealDays(String meal_days) {
		this.meal_days = AppHelper.checkNull(meal_days);
	}

	public String getPlanSeason() {
		return plan_season;
	}

	public void setPlanSeason(String plan_season) {
		this.plan_season = AppHelper.checkNull(plan_season);
	}

	public String getDeviceId() {
		return device_id;
	}

	public void setDeviceId(String device_id) {
		this.device_id = AppHelper.checkNull(device_id);
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = AppHelper.checkNull(timezone);
	}

	/**
	 * The three registration-complete markers are Strings rather than Booleans, so callers compare
	 * text, and their allowed values are not checked in this class.
	 */
	public String getUserRegistrationComplete() {
		return user_registration_complete;
	}

	public void setUserRegistrationComplete(String user_registration_complete) {
		this.user_registration_complete = AppHelper.checkNull(user_registration_complete);
	}

	public String getWorkoutRegistrationComplete() {
		return workout_registration_complete;
	}

	public void setWorkoutRegistrationComplete(String workout_registration_complete) {
		this.workout_registration_complete = AppHelper.checkNull(workout_registration_complete);
	}

	public String getDietRegistrationComplete() {
		return diet_registration_complete;
	}

	public void setDietRegistrationComplete(String diet_registration_complete) {
		this.diet_registration_complete = AppHelper.checkNull(diet_registration_complete);
	}
	
	public TrackWeight[] getWeightDetails() {
		return weight_details;
	}

	public void setWeightDetails(TrackWeight[] weight_details) {
		this.weight_details = weight_details;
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

	/**
	 * Returns 0 until setCreditPoints is called.
	 */
	public int getCreditPoints() {
		return credit_points;
	}

	public void setCreditPoints(int credit_points) {
		
		this.credit_points = credit_points;
	}
	
	public String getPlanActivateTime() {
		return plan_activate_time;
	}

	/**
	 * The activation time is kept as a String, and no date parsing or time-zone handling happens
	 * here.
	 */
	public void setPlanActivateTime(String plan_activate_time) {
		this.plan_activate_time = AppHelper.checkNull(plan_activate_time);
	}
	
	/**
	 * The getter and setter say Text while the field they read and write is referral_shared_txt.
	 */
	public String getReferralSharedText() {
		return referral_shared_txt;
	}

	public void setReferralSharedText(String referral_shared_txt) {
		this.referral_shared_txt = AppHelper.checkNull(referral_shared_txt);
	}
	
}
