package com.dorlatra.lanterio.mobile.android.model;

/**
 * Holds one weight entry. The weight and the date are Strings with no parsing or validation here.
 * user_id is stored unchanged, unlike LanteRioUser.setUserId, which goes through AppHelper.checkNull.
 */
public class TrackWeight{

	private String weight_track_id;
	private String user_id;
	private String track_date;
	private String user_weight;
	/**
	 * @return the weight_track_id
	 */
	public String getWeightTrackId() {
		return weight_track_id;
	}
	/**
	 * @param weight_track_id the weight_track_id to set
	 */
	public void setWeightTrackId(String weight_track_id) {
		this.weight_track_id = weight_track_id;
	}
	/**
	 * @return the user_id
	 */
	public String getUserId() {
		return user_id;
	}
	/**
	 * @param user_id the user_id to set
	 */
	public void setUserId(String user_id) {
		this.user_id = user_id;
	}
	/**
	 * @return the track_date
	 */
	public String getTrackDate() {
		return track_date;
	}
	/**
	 * @param track_date the track_date to set
	 */
	public void setTrackDate(String track_date) {
		this.track_date = track_date;
	}
	/**
	 * @return the user_weight
	 */
	public String getUserWeight() {
		return user_weight;
	}
	/**
	 * @param user_weight the user_weight to set
	 */
	public void setUserWeight(String user_weight) {
		this.user_weight = user_weight;
	}
	
	
}
