/*
 * Holds one slider entry, with an int pid that defaults to 0 and an image path and link type kept
 * as plain Strings that the setters store unchanged.
 */
package com.dorlatra.lanterio.mobile.android.model;

public class SliderModel {
	private int pid;
	private String imgpath;
	private String linktype;

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public String getLinktype() {
		return linktype;
	}

	public void setLinktype(String linktype) {
		this.linktype = linktype;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

}
