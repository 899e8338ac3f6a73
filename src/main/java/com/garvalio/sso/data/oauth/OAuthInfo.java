/*
 * Serializable bean of the token data a third-party login yields; ThirdPartyLoginTest reads it
 * back from the HTTP session after a Weibo login and uses its access token.
 */
package com.garvalio.sso.data.oauth;

import java.io.Serializable;

/**
 * 第三方（QQ、微博、微信）登录获取的用户信息
 */
public class OAuthInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String accessToken;
	private long expirein;
	private String refreshToken;
	private String openId;
	/**
	 * The getter is getUnionid, not getUnionId, so the bean property is named unionid in lower
	 * case, unlike openId.
	 */
	private String unionid;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpirein() {
		return expirein;
	}

	public void setExpirein(long expirein) {
		this.expirein = expirein;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}
}
