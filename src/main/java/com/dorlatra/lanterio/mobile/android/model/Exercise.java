/*
 * Holds one exercise entry as strings plus an image array, with no validation. Several getters and
 * setters carry longer names than their fields: exnm is read through getExerciseName, eqpmt
 * through getEquipment, imgs through getImages, stval through getSetValue, rpval through
 * getRepeatValue, bdpt through getBodyPart and inst through getInstructions.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class Exercise {
	
	private String id;
	private String eid;
	private String type;
	private String exnm;
	private String eqpmt;
	/**
	 * setImages keeps the array it is given and getImages returns that same array, so changing its
	 * elements on either side changes what the model holds.
	 */
	private String[] imgs;
	/**
	 * Set and repeat values stay strings, so arithmetic on them needs parsing first.
	 */
	private String stval;
	private String rpval;
	/**
	 * sttm and rsttm are exposed under their own names through getSttm/setSttm and
	 * getRsttm/setRsttm.
	 */
	private String sttm;
	private String rsttm;
	private String bdpt;
	private String inst;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getExerciseName() {
		return exnm;
	}
	public void setExerciseName(String exnm) {
		this.exnm = exnm;
	}
	public String getEquipment() {
		return eqpmt;
	}
	public void setEquipment(String eqpmt) {
		this.eqpmt = eqpmt;
	}
	public String[] getImages() {
		return imgs;
	}
	public void setImages(String[] imgs) {
		this.imgs = imgs;
	}
	public String getSetValue() {
		return stval;
	}
	public void setSetValue(String stval) {
		this.stval = stval;
	}
	public String getRepeatValue() {
		return rpval;
	}
	public void setRepeatValue(String rpval) {
		this.rpval = rpval;
	}
	public String getSttm() {
		return sttm;
	}
	public void setSttm(String sttm) {
		this.sttm = sttm;
	}
	public String getRsttm() {
		return rsttm;
	}
	public void setRsttm(String rsttm) {
		this.rsttm = rsttm;
	}
	public String getBodyPart() {
		return bdpt;
	}
	public void setBodyPart(String bdpt) {
		this.bdpt = bdpt;
	}
	public String getInstructions() {
		return inst;
	}
	public void setInstructions(String inst) {
		this.inst = inst;
	}	

}
