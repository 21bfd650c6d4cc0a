package com.quanoro.Zxing.Demo.general;

//商品评分
public class ParaScore {
	/**
	 * Gson fills this field by the exact JSON key, capitals included.
	 */
	private String Average;

	/**
	 * The average arrives as text. It is null when the key is absent.
	 */
	public String getAverage() {
		return Average;
	}
}
