package com.qq.connect.oauth;

import com.qq.connect.QQConnectException;
import com.qq.connect.javabeans.AccessToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Stand-in for the QQ Connect SDK's OAuth 2.0 client, configured by qqconnectconfig.properties
 * (app_ID, app_KEY, redirect_URI, authorizeURL, accessTokenURL). The state sent to QQ is kept in
 * the session and checked when the browser comes back.
 */
public class Oauth {
	private static final String STATE = "qq_connect_state";
	private final ResourceBundle config = ResourceBundle.getBundle("qqconnectconfig");

	public String getAuthorizeURL(ServletRequest request) throws QQConnectException {
		String state = UUID.randomUUID().toString().replace("-", "");
		((HttpServletRequest) request).getSession().setAttribute(STATE, state);
		return config.getString("authorizeURL") + "?response_type=code&client_id=" + config.getString("app_ID")
				+ "&redirect_uri=" + encode(config.getString("redirect_URI")) + "&state=" + state;
	}

	public AccessToken getAccessTokenByRequest(ServletRequest request) throws QQConnectException {
		String code = request.getParameter("code");
		Object state = ((HttpServletRequest) request).getSession().getAttribute(STATE);
		if (code == null || code.isEmpty() || state == null || !state.equals(request.getParameter("state"))) {
			return new AccessToken("", 0L, null);
		}
		String reply = get(config.getString("accessTokenURL") + "?grant_type=authorization_code&client_id="
				+ config.getString("app_ID") + "&client_secret=" + config.getString("app_KEY") + "&code=" + encode(code)
				+ "&redirect_uri=" + encode(config.getString("redirect_URI")));
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : reply.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
		}
		if (values.get("access_token") == null) {
			throw new QQConnectException("QQ没有返回access_token：" + reply, null);
		}
		return new AccessToken(values.get("access_token"), Long.parseLong(values.get("expires_in")), values.get("refresh_token"));
	}

	/**
	 * GET请求，返回响应内容；同包外的OpenID也用它
	 */
	public static String get(String url) throws QQConnectException {
		GetMethod method = new GetMethod(url);
		try {
			new HttpClient().executeMethod(method);
			return method.getResponseBodyAsString();
		} catch (IOException e) {
			throw new QQConnectException("连接QQ互联失败：" + url, e);
		} finally {
			method.releaseConnection();
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
