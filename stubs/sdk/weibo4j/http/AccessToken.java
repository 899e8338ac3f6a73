package weibo4j.http;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the Weibo SDK: the access token that Weibo answers for an authorization code.
 */
public class AccessToken {
	private final String accessToken;
	private final String expireIn;
	private final String refreshToken;
	private final String uid;

	public AccessToken(JSONObject json) {
		this.accessToken = json.getString("access_token");
		this.expireIn = json.getString("expires_in");
		this.refreshToken = json.getString("refresh_token");
		this.uid = json.getString("uid");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getExpireIn() {
		return expireIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUid() {
		return uid;
	}
}
