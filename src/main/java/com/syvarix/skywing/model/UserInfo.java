/*
 * Holder for account, passwd, nick name and icon url strings, plus shared constants: the
 * "userInfo" key and the gender codes 1 and 2. No field here stores a gender; the codes exist only
 * as constants.
 */
package com.syvarix.skywing.model;

/**
 * 用户实体类
 */
public class UserInfo {
	private String account;
	private String passwd;
	
	private String nickName;
	

	private String iconUrl;
	
	public static final String KEY_USERINFO = "userInfo";
	public static final int GENDER_MAN = 1;
	public static final int GENDER_WOMAN = 2;
	
	public String getAccount() {
		return account;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getNickName() {
		return nickName;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

}
