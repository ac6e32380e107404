package com.dorlatra.lanterio.mobile.android.model;

/**
 * Holds one meal preference. The id and meal_pos are Strings like the other fields, so any numeric
 * use needs parsing by the caller. Setters store values unchanged and fields start null.
 */
public class FoodPreference{

	private String meal_preference_id;
	private String meal_preference;
	private String meal_description;
	private String meal_pos;

	/**
	 * @return the meal_preference_id
	 */
	public String getMealPreferenceId() {
		return meal_preference_id;
	}

	/**
	 * @param meal_preference_id the meal_preference_id to set
	 */
	public void setMealPreferenceId(String meal_preference_id) {
		this.meal_preference_id = meal_preference_id;
	}

	/**
	 * @return the meal_preference
	 */
	public String getMealPreference() {
		return meal_preference;
	}

	/**
	 * @param meal_preference the meal_preference to set
	 */
	public void setMealPreference(String meal_preference) {
		this.meal_preference = meal_preference;
	}

	/**
	 * @return the meal_description
	 */
	public String getMealDescription() {
		return meal_description;
	}

	/**
	 * @param meal_description the meal_description to set
	 */
	public void setMealDescription(String meal_description) {
		this.meal_description = meal_description;
	}

	/**
	 * @return the meal_pos
	 */
	public String getMealPos() {
		return meal_pos;
	}

	/**
	 * @param meal_pos the meal_pos to set
	 */
	public void setMealPos(String meal_pos) {
		this.meal_pos = meal_pos;
	}
}
