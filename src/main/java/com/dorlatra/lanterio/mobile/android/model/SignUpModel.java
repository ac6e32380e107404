/*
 * Holds the details gathered across the sign-up wizard's stages as plain strings, plus a gender
 * enum that becomes the server's numeric code only when it is read.
 */
package com.dorlatra.lanterio.mobile.android.model;

/**
 * The details collected by the sign-up wizard. All fields start null.
 */
public class SignUpModel {

	public enum GENDER {
		MALE, FEMALE
	}

	/**
	 * Each value is stored and returned unchanged as a String; no setter parses, trims or checks
	 * it.
	 */
	private String uid, username, pass, name, cartid, dob, height, weight, goal, challenges;
	private GENDER gender;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCartid() {
		return cartid;
	}

	public void setCartid(String cartid) {
		this.cartid = cartid;
	}

	/**
	 * The date of birth exactly as the date field gave it.
	 */
	public String getDobString() {
		return dob;
	}

	public void setDoB(String dob) {
		this.dob = dob;
	}

	/**
	 * The server's gender code: "1" for MALE, "2" for FEMALE.
	 */
	public String getGenderString() {
		// Any value other than MALE, including a gender never set (null), yields "2", so reading
		// this before setGender reports the FEMALE code.
		return gender == GENDER.MALE ? "1" : "2";
	}

	public void setGender(GENDER gender) {
		this.gender = gender;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getGoal() {
		return goal;
	}

	public void setGoal(String goal) {
		this.goal = goal;
	}

	public String getChallenges() {
		return challenges;
	}

	public void setChallenges(String challenges) {
		this.challenges = challenges;
	}
}
