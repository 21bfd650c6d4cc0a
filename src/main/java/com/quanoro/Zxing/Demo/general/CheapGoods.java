/*
 * Mutable holder for one item of a goods list; every field is set through its setter and most are
 * read back through a getter.
 */
package com.quanoro.Zxing.Demo.general;

import android.graphics.Bitmap;

//时惠/推荐列表的一条商品
public class CheapGoods {
	/**
	 * The decoded image is kept in memory with the item, beside the path string.
	 */
	private Bitmap simg;
	private String imgpath;
	/**
	 * Has a setter but no getter in this class, so it is only read by reflection or not at all.
	 */
	private String detail_url;
	private String dtime;
	private String meta;
	private String price;
	private String title;
	/**
	 * The id is an int while time and price are kept as strings.
	 */
	private int sid;
	/**
	 * Like detail_url, only settable here; it sits beside dtime as a second string form of the
	 * time.
	 */
	private String dtimeUnix;
	/**
	 * The yes and no counts are plain ints, starting at 0 until set.
	 */
	private int yesCount;
	private int noCount;

	public Bitmap getSimg() {
		return simg;
	}

	public void setSimg(Bitmap simg) {
		this.simg = simg;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}

	public String getDtime() {
		return dtime;
	}

	public void setDtime(String dtime) {
		this.dtime = dtime;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public void setDtimeUnix(String dtimeUnix) {
		this.dtimeUnix = dtimeUnix;
	}

	public int getYesCount() {
		return yesCount;
	}

	public void setYesCount(int yesCount) {
		this.yesCount = yesCount;
	}

	public int getNoCount() {
		return noCount;
	}

	public void setNoCount(int noCount) {
		this.noCount = noCount;
	}
}
