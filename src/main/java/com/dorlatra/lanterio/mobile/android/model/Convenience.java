/*
 * Holds one plan type record as five private strings, each reached through its own getter and
 * setter. Nothing is validated or converted, and every field starts as null until it is set.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class Convenience {
	
	private String plan_type_id;
	private String plan_type_name;
	private String frontend_display_name;
	private String type_description;
	/**
	 * The position is kept as text, so any ordering done on getTypePos compares strings: for
	 * example, "10" sorts before "9".
	 */
	private String type_pos;
	public String getPlanTypeId() {
		return plan_type_id;
	}
	public void setPlanTypeId(String plan_type_id) {
		this.plan_type_id = plan_type_id;
	}
	public String getPlanTypeName() {
		return plan_type_name;
	}
	public void setPlanTypeName(String plan_type_name) {
		this.plan_type_name = plan_type_name;
	}
	public String getFrontendDisplayName() {
		return frontend_display_name;
	}
	public void setFrontendDisplayName(String frontend_display_name) {
		this.frontend_display_name = frontend_display_name;
	}
	public String getTypeDescription() {
		return type_description;
	}
	public void setTypeDescription(String type_description) {
		this.type_description = type_description;
	}
	public String getTypePos() {
		return type_pos;
	}
	public void setTypePos(String type_pos) {
		this.type_pos = type_pos;
	}
	
	

}
