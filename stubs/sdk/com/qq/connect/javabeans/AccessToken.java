package com.qq.connect.javabeans;

/**
 * Stand-in for the QQ Connect SDK: the access token that QQ Connect hands out for an authorization
 * code; an empty token stands for a login that failed or was cancelled.
 */
public class AccessToken {
	private final String accessToken;
	private final long expireIn;
	private final String refreshToken;

	public AccessToken(String accessToken, long expireIn, String refreshToken) {
		this.accessToken = accessToken;
		this.expireIn = expireIn;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpireIn() {
		return expireIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
