package com.dorlatra.lanterio.mobile.android.model;

/**
 * Holds one medical condition entry. The id, code and position are all Strings, fields start null,
 * and every setter stores its argument unchanged.
 */
public class MedicalCondition{

	private String medical_condition_id;
	private String medical_condition_name;
	private String medical_condition_code;
	private String medical_condition_desc;
	/**
	 * mc_questions_applicable is kept as text, not a boolean, so callers interpret its values.
	 */
	private String mc_questions_applicable;
	private String mc_pos;

	/**
	 * @return the medical_condition_id
	 */
	public String getMedicalConditionId() {
		return medical_condition_id;
	}

	/**
	 * @param medical_condition_id the medical_condition_id to set
	 */
	public void setMedicalConditionId(String medical_condition_id) {
		this.medical_condition_id = medical_condition_id;
	}

	/**
	 * @return the medical_condition_name
	 */
	public String getMedicalConditionName() {
		return medical_condition_name;
	}

	/**
	 * @param medical_condition_name the medical_condition_name to set
	 */
	public void setMedicalConditionName(String medical_condition_name) {
		this.medical_condition_name = medical_condition_name;
	}

	/**
	 * @return the medical_condition_code
	 */
	public String getMedicalConditionCode() {
		return medical_condition_code;
	}

	/**
	 * @param medical_condition_code the medical_condition_code to set
	 */
	public void setMedicalConditionCode(String medical_condition_code) {
		this.medical_condition_code = medical_condition_code;
	}

	/**
	 * @return the medical_condition_desc
	 */
	public String getMedicalConditionDesc() {
		return medical_condition_desc;
	}

	/**
	 * @param medical_condition_desc the medical_condition_desc to set
	 */
	public void setMedicalConditionDesc(String medical_condition_desc) {
		this.medical_condition_desc = medical_condition_desc;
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

	/**
	 * @return the mc_questions_applicable
	 */
	public String getMcQuestionsApplicable() {
		return mc_questions_applicable;
	}

	/**
	 * @param mc_questions_applicable the mc_questions_applicable to set
	 */
	public void setMcQuestionsApplicable(String mc_questions_applicable) {
		this.mc_questions_applicable = mc_questions_applicable;
	}

	
}
