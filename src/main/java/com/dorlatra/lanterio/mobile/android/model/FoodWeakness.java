package com.dorlatra.lanterio.mobile.android.model;

/**
 * Holds one food weakness entry. All six fields are Strings that start null, and the setters apply
 * no null or empty handling.
 */
public class FoodWeakness {

	private String food_weakness_id;
	private String food_weakness_code;
	private String food_weakness_name;
	private String food_weakness_desc;
	/**
	 * display_frontend is a String, not a boolean, so callers decide which text values mean shown.
	 */
	private String display_frontend;
	/**
	 * The position field is named mc_pos, the same name MedicalCondition uses, not fa_pos as in
	 * FoodAllergy.
	 */
	private String mc_pos;

	/**
	 * @return the food_weakness_id
	 */
	public String getFoodWeaknessId() {
		return food_weakness_id;
	}

	/**
	 * @param food_weakness_id the food_weakness_id to set
	 */
	public void setFoodWeaknessId(String food_weakness_id) {
		this.food_weakness_id = food_weakness_id;
	}

	/**
	 * @return the food_weakness_code
	 */
	public String getFoodWeaknessCode() {
		return food_weakness_code;
	}

	/**
	 * @param food_weakness_code the food_weakness_code to set
	 */
	public void setFoodWeaknessCode(String food_weakness_code) {
		this.food_weakness_code = food_weakness_code;
	}

	/**
	 * @return the food_weakness_name
	 */
	public String getFoodWeaknessName() {
		return food_weakness_name;
	}

	/**
	 * @param food_weakness_name the food_weakness_name to set
	 */
	public void setFoodWeaknessName(String food_weakness_name) {
		this.food_weakness_name = food_weakness_name;
	}

	/**
	 * @return the food_weakness_desc
	 */
	public String getFoodWeaknessDesc() {
		return food_weakness_desc;
	}

	/**
	 * @param food_weakness_desc the food_weakness_desc to set
	 */
	public void setFoodWeaknessDesc(String food_weakness_desc) {
		this.food_weakness_desc = food_weakness_desc;
	}

	/**
	 * @return the display_frontend
	 */
	public String getDisplayFrontend() {
		return display_frontend;
	}

	/**
	 * @param display_frontend the display_frontend to set
	 */
	public void setDisplayFrontend(String display_frontend) {
		this.display_frontend = display_frontend;
	}

	/**
	 * @return the mc_pos
	 */
	public String getMcPos() {
		return mc_pos;
	}

	/**
	 * @param mc_pos the mc_pos to set
	 */
	public void setMcPos(String mc_pos) {
		this.mc_pos = mc_pos;
	}
}
