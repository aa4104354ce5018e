/*
 * Logged-in user record kept by App and mirrored into preferences; its fields are package-visible
 * so App can set them, and shown code changes only usrImage after construction.
 */
package com.obvador.xiaomib;

/***
 * 登录用户数据
 *
 */
public class UserData {
	int userid;
	String username;
	String token;
	/** 头像，App.updateUsrImage可替换 */
	String usrImage;

	public UserData(int userid, String username, String token, String usrImage) {
		this.userid = userid;
		this.username = username;
		this.token = token;
		this.usrImage = usrImage;
	}

	public int getUserid() {
		return userid;
	}

	public String getToken() {
		return token;
	}

	public String getUsrImage() {
		return usrImage;
	}
}
