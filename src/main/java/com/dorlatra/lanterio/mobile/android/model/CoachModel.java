package com.dorlatra.lanterio.mobile.android.model;

/**
 * The coach response parsed by Gson: { "coaches": [ { "name", "contact", "email" } ] }. coaches
 * stays null when the response has none.
 */
public class CoachModel {

	private Coaches[] coaches;

	public Coaches[] getCoaches() {
		return coaches;
	}

	public static class Coaches {

		private String name;
		private String contact;
		private String email;

		public String getName() {
			return name;
		}

		public String getContact() {
			return contact;
		}

		public String getEmail() {
			return email;
		}
	}
}
