package com.dorlatra.lanterio.mobile.android.model;

/**
 * Holds one food allergy entry. Every field is a String and starts null, and each setter stores
 * its argument unchanged, so null and empty values pass through.
 */
public class FoodAllergy{

	private String food_allergy_id;
	private String food_allergy;
	private String food_allergy_description;
	private String display_frontend;
	private String fa_pos;

	/**
	 * @return the food_allergy_id
	 */
	public String getFoodAllergyId() {
		return food_allergy_id;
	}

	/**
	 * @param food_allergy_id the food_allergy_id to set
	 */
	public void setFoodAllergyId(String food_allergy_id) {
		this.food_allergy_id = food_allergy_id;
	}

	/**
	 * @return the food_allergy
	 */
	public String getFoodAllergy() {
		return food_allergy;
	}

	/**
	 * @param food_allergy the food_allergy to set
	 */
	public void setFoodAllergyFood_allergy(String food_allergy) {
		// The setter for food_allergy is named setFoodAllergyFood_allergy, not setFoodAllergy, and
		// callers must use that name.
		this.food_allergy = food_allergy;
	}

	/**
	 * @return the food_allergy_description
	 */
	public String getFoodAllergyDescription() {
		return food_allergy_description;
	}

	/**
	 * @param food_allergy_description the food_allergy_description to set
	 */
	public void setFoodAllergyDescription(String food_allergy_description) {
		this.food_allergy_description = food_allergy_description;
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
	 * @return the fa_pos
	 */
	public String getFaPos() {
		return fa_pos;
	}

	/**
	 * @param fa_pos the fa_pos to set
	 */
	public void setFaPos(String fa_pos) {
		this.fa_pos = fa_pos;
	}
}
