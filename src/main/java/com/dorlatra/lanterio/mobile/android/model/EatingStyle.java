/*
 * Holds one eating style record as six strings: id, code, name, description, a front-end display
 * value and a position. Each field has a plain getter and setter, starts null, and is stored
 * exactly as given.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class EatingStyle {
	
	private String eating_style_id;
	private String eating_style_code;
	private String eating_style_name;
	private String eating_style_desc;
	/**
	 * Stored as a string rather than a boolean, so any check on it has to compare against the text
	 * the data uses.
	 */
	private String display_frontend;
	/**
	 * Position stays text; ordering on it compares strings, so "10" comes before "9".
	 */
	private String eat_pos;
	
	public String getEatingStyleId() {
		return eating_style_id;
	}
	public void setEatingStyleId(String eating_style_id) {
		this.eating_style_id = eating_style_id;
	}
	public String getEatingStyleCode() {
		return eating_style_code;
	}
	public void setEatingStyleCode(String eating_style_code) {
		this.eating_style_code = eating_style_code;
	}
	public String getEatingStyleName() {
		return eating_style_name;
	}
	public void setEatingStyleName(String eating_style_name) {
		this.eating_style_name = eating_style_name;
	}
	public String getEatingStyleDesc() {
		return eating_style_desc;
	}
	public void setEatingStyleDesc(String eating_style_desc) {
		this.eating_style_desc = eating_style_desc;
	}
	public String getDisplayFrontend() {
		return display_frontend;
	}
	public void setDisplayFrontend(String display_frontend) {
		this.display_frontend = display_frontend;
	}
	public String getEatPos() {
		return eat_pos;
	}
	public void setEatPos(String eat_pos) {
		this.eat_pos = eat_pos;
	}	
	

}
