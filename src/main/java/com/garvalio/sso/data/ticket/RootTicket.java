/*
 * Serializable record of the logged-in user with userId, loginName, userName, appCode, appName and
 * random, kept as a session attribute. SSOControllerTest reads it under the attribute name
 * rootTicket after a password login.
 */
package com.garvalio.sso.data.ticket;

import java.io.Serializable;

/**
 * 根票据：登录用户的信息，保存在session中
 */
public class RootTicket implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialised copies still deserialise after compatible field
	 * changes; changing it makes stored copies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private String loginName;
	private String userName;
	private String appCode;
	private String appName;
	private String random;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}
}
