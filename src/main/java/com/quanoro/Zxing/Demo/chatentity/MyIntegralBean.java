/*
 * Data holder for one of the user's integral applications: its record id, activity id and name,
 * creation time, audit status and image.
 */
package com.quanoro.Zxing.Demo.chatentity;

import android.graphics.Bitmap;

public class MyIntegralBean {
	/**
	 * Kept as text, unlike the int time field in IntegralBean.
	 */
	private String createTime;
	/**
	 * An int here, while IntegralBean keeps the activity id as a String.
	 */
	private int activeprocId;
	private String activeprocName;
	private int applyRecordId;
	private String auditing;
	private Bitmap img;


	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getActiveprocId() {
		return activeprocId;
	}
	public void setActiveprocId(int activeprocId) {
		this.activeprocId = activeprocId;
	}
	public String getActiveprocName() {
		return activeprocName;
	}
	public void setActiveprocName(String activeprocName) {
		this.activeprocName = activeprocName;
	}
	public int getApplyRecordId() {
		return applyRecordId;
	}
	public void setApplyRecordId(int applyRecordId) {
		this.applyRecordId = applyRecordId;
	}
	public String getAuditing() {
		return auditing;
	}
	public void setAuditing(String auditing) {
		this.auditing = auditing;
	}
	public Bitmap getImg() {
		return img;
	}
	public void setImg(Bitmap img) {
		this.img = img;
	}
}
