package com.quanoro.Zxing.Demo.general;

//关注商品
public class GoodsGZ {
	/**
	 * Gson fills these fields by the exact JSON key; productName is lower-case on the server too.
	 */
	private String GoodsCode;
	/**
	 * There are no accessors, so these fields are reached only by reflection.
	 */
	private String YesHelp;
	private String productName;
	private String ConcernTime;
}
