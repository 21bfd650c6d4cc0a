package com.quanoro.Zxing.Demo.general;

//商品搜索结果
public class GoodsScoreEntity {
	/**
	 * Gson fills these fields by the exact JSON key, capitals included.
	 */
	private String Code;
	private String ProductName;
	private String UserRating;
	private String YesHelp;

	/**
	 * There are no setters. A key missing from the JSON leaves its getter returning null.
	 */
	public String getCode() {
		return Code;
	}

	public String getProductName() {
		return ProductName;
	}

	public String getUserRating() {
		return UserRating;
	}

	public String getYesHelp() {
		return YesHelp;
	}
}
