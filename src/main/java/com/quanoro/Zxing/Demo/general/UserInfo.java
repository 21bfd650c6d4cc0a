/*
 * Read-only profile holder: there are no setters, so the values come only from the parser.
 */
package com.quanoro.Zxing.Demo.general;

//用户信息
public class UserInfo {
	/**
	 * Gson fills these fields by the exact JSON key, capitals included.
	 */
	private String Id;
	private String Account;
	private String Photo;
	private String PhoneNumber;
	private String QQ;
	private String Email;
	private String Sex;
	private String Birthday;
	private String DeliversAddress;
	/**
	 * Every field is a String, the numeric Id and Integral included, so callers compare or parse
	 * text.
	 */
	private String Integral;

	public String getId() {
		return Id;
	}

	public String getAccount() {
		return Account;
	}

	public String getPhoto() {
		return Photo;
	}

	public String getPhoneNumber() {
		return PhoneNumber;
	}

	public String getQQ() {
		return QQ;
	}

	public String getEmail() {
		return Email;
	}

	public String getSex() {
		return Sex;
	}

	public String getBirthday() {
		return Birthday;
	}

	public String getDeliversAddress() {
		return DeliversAddress;
	}

	public String getIntegral() {
		return Integral;
	}
}
