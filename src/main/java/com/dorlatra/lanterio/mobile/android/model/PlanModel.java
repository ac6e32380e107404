/*
 * Holds an API reply: a success string, an error_reason array and a Plans array. Its setters store
 * the arrays by reference with no copy or null check.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class PlanModel {

	private String api_success;
	private String[] error_reason;
	private Plans plan[];

	public String getApi_success() {
		return api_success;
	}

	public void setApi_success(String api_success) {
		this.api_success = api_success;
	}

	public String[] getError_reason() {
		return error_reason;
	}

	public void setError_reason(String[] error_reason) {
		this.error_reason = error_reason;
	}

	public Plans[] getPlan() {
		return plan;
	}

	public void setPlan(Plans[] plan) {
		this.plan = plan;
	}
	

}
