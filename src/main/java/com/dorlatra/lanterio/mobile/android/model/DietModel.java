/*
 * Describes one meal slot: a numeric id, a name, a timings string, and a map of integer keys to
 * strings for the meal's items.
 */
package com.dorlatra.lanterio.mobile.android.model;

import java.util.HashMap;

public class DietModel {
	
	private int meal_id;
	private String meal_name;
	private String timings;
	/**
	 * The map starts empty, so getMeal returns a non-null map until setMeal(null) is called.
	 * getMeal hands out this same map, so a caller's changes alter the model.
	 */
	private HashMap<Integer, String> meal = new HashMap<>();
	public int getMealId() {
		return meal_id;
	}
	public void setMealId(int meal_id) {
		this.meal_id = meal_id;
	}
	public String getMealName() {
		return meal_name;
	}
	public void setMealName(String meal_name) {
		this.meal_name = meal_name;
	}
	public String getTimings() {
		return timings;
	}
	public void setTimings(String timings) {
		this.timings = timings;
	}
	public HashMap<Integer, String> getMeal() {
		return meal;
	}
	public void setMeal(HashMap<Integer, String> meal) {
		this.meal = meal;
	}
	
	

}
