/*
 * Mutable category holder: an int id and two name strings, each read and set through its own
 * accessor.
 */
package com.quanoro.Zxing.Demo.general;

//分类
public class TypeEntry {
	private int id;
	private String name;
	private String name_en;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName_en() {
		return name_en;
	}

	public void setName_en(String name_en) {
		this.name_en = name_en;
	}
}
