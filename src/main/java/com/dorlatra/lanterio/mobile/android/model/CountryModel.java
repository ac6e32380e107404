package com.dorlatra.lanterio.mobile.android.model;

/**
 * One country from the country list, filled by hand from the server's entries.
 */
public class CountryModel {

	private String code;
	private String name;
	private String country_id;

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountryId() {
		return country_id;
	}

	public void setCountryId(String country_id) {
		this.country_id = country_id;
	}
}
