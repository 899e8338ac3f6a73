package com.qq.connect.api;

import com.alibaba.fastjson.JSON;
import com.qq.connect.QQConnectException;
import com.qq.connect.oauth.Oauth;

import java.util.ResourceBundle;

/**
 * Stand-in for the QQ Connect SDK: asks getOpenIDURL of qqconnectconfig.properties for the openid
 * of the user an access token belongs to.
 */
public class OpenID {
	private final String accessToken;

	public OpenID(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUserOpenID() throws QQConnectException {
		String reply = Oauth.get(ResourceBundle.getBundle("qqconnectconfig").getString("getOpenIDURL") + "?access_token=" + accessToken);
		String openID = JSON.parseObject(reply).getString("openid");
		if (openID == null) {
			throw new QQConnectException("QQ没有返回openid：" + reply, null);
		}
		return openID;
	}
}
