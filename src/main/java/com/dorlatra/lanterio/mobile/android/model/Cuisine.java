/*
 * Holds one cuisine record: id, name, description and position, all stored as strings that start
 * null. Access is only through plain getters and setters with no checks.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class Cuisine {
	
	private String cuisine_id;
	private String cuisine_name;
	private String cuisine_description;
	/**
	 * A string, not a number, so any ordering done on it compares text.
	 */
	private String cuisine_pos;
	
	public String getCuisineId() {
		return cuisine_id;
	}
	public void setCuisineId(String cuisine_id) {
		this.cuisine_id = cuisine_id;
	}
	public String getCuisineName() {
		return cuisine_name;
	}
	public void setCuisineName(String cuisine_name) {
		this.cuisine_name = cuisine_name;
	}
	public String getCuisineDescription() {
		return cuisine_description;
	}
	public void setCuisineDescription(String cuisine_description) {
		this.cuisine_description = cuisine_description;
	}
	public String getCuisinePos() {
		return cuisine_pos;
	}
	public void setCuisinePos(String cuisine_pos) {
		this.cuisine_pos = cuisine_pos;
	}
	
	

}
