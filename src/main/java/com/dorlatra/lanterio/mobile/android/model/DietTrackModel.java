package com.dorlatra.lanterio.mobile.android.model;

/**
 * One tracked meal: the diet week, the day of that week and the meal.
 */
public class DietTrackModel {

	private String week_id;
	private int day_of_week;
	private int meal_id;

	public String getWeekId() {
		return week_id;
	}

	public void setWeekId(String week_id) {
		this.week_id = week_id;
	}

	public int getDayOfWeek() {
		return day_of_week;
	}

	public void setDayOfWeek(int day_of_week) {
		this.day_of_week = day_of_week;
	}

	public int getMealId() {
		return meal_id;
	}

	public void setMealId(int meal_id) {
		this.meal_id = meal_id;
	}
}
