/*
 * Plain data holder for one followed goods item: its code, room name, name and the time it was
 * followed. All are strings, and none is checked.
 */
package com.quanoro.Zxing.Demo.chatentity;

//关注的商品
public class GoodsEntity {
	private String goodsCode;
	private String roomName;
	private String goodsName;
	/**
	 * Kept as text; GoodsAdapter shows it exactly as set.
	 */
	private String concerTime;

	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getConcerTime() {
		return concerTime;
	}

	public void setConcerTime(String concerTime) {
		this.concerTime = concerTime;
	}
}
