/*
 * Serializable data holder for an integral activity entry: an id and name, a time field kept as an
 * int, an application count, an introduction, an integral value and an image.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.graphics.Bitmap;

import java.io.Serializable;

public class IntegralBean implements Serializable{

	/**
	 * Fixed explicitly, so serialized instances stay readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int datetimeUnix;
	private String activeprocId;
	private String activeprocName;
	private int applications;
	private Bitmap img;
	private String introduction;
	/**
	 * A plain int; nothing in this class checks its range or sign.
	 */
	private int integral;

	public int getDatetimeUnix() {
		return datetimeUnix;
	}

	public void setDatetimeUnix(int datetimeUnix) {
		this.datetimeUnix = datetimeUnix;
	}

	public String getActiveprocId() {
		return activeprocId;
	}
	public void setActiveprocId(String activeprocId) {
		this.activeprocId = activeprocId;
	}
	public String getActiveprocName() {
		return activeprocName;
	}
	public void setActiveprocName(String activeprocName) {
		this.activeprocName = activeprocName;
	}
	public int getApplications() {
		return applications;
	}
	public void setApplications(int applications) {
		this.applications = applications;
	}
	public Bitmap getImg() {
		return img;
	}
	public void setImg(Bitmap img) {
		this.img = img;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public int getIntegral() {
		return integral;
	}

	public void setIntegral(int integral) {
		this.integral = integral;
	}
}
