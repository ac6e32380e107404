package com.dorlatra.lanterio.mobile.android.model;

/**
 * One plan of the PRODUCTPLANS response, parsed by Gson. weeks is an integer as text.
 */
public class Plans {

	private String planid;
	private String group;
	private String month_plan_name;
	private String plan_image;
	private String weeks;
	private String plan_price;
	private String focus;
	private String description;

	public String getPlanid() {
		return planid;
	}

	public String getGroup() {
		return group;
	}

	public String getMonth_plan_name() {
		return month_plan_name;
	}

	public String getPlan_image() {
		return plan_image;
	}

	public String getWeeks() {
		return weeks;
	}

	public String getPlan_price() {
		return plan_price;
	}

	public String getFocus() {
		return focus;
	}

	public String getDescription() {
		return description;
	}
}
