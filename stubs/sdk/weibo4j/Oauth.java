package weibo4j;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.PostMethod;

import weibo4j.http.AccessToken;
import weibo4j.model.WeiboException;

/**
 * Stand-in for the Weibo SDK's OAuth 2.0 client, configured by config.properties (client_ID,
 * client_SERCRET, redirect_URI, authorizeURL, accessTokenURL).
 */
public class Oauth {
	private final ResourceBundle config = ResourceBundle.getBundle("config");

	public String authorize(String responseType) throws WeiboException {
		return config.getString("authorizeURL") + "?client_id=" + config.getString("client_ID") + "&redirect_uri="
				+ URLEncoder.encode(config.getString("redirect_URI"), StandardCharsets.UTF_8) + "&response_type=" + responseType;
	}

	public AccessToken getAccessTokenByCode(String code) throws WeiboException {
		PostMethod post = new PostMethod(config.getString("accessTokenURL"));
		post.addParameter("client_id", config.getString("client_ID"));
		post.addParameter("client_secret", config.getString("client_SERCRET"));
		post.addParameter("grant_type", "authorization_code");
		post.addParameter("code", code == null ? "" : code);
		post.addParameter("redirect_uri", config.getString("redirect_URI"));
		return new AccessToken(JSON.parseObject(execute(post)));
	}

	/**
	 * 执行请求，返回响应内容；Weibo回答的不是200时抛出带状态码的WeiboException
	 */
	static String execute(HttpMethodBase method) throws WeiboException {
		try {
			int status = new HttpClient().executeMethod(method);
			String body = method.getResponseBodyAsString();
			if (status != 200) {
				throw new WeiboException(body, status);
			}
			return body;
		} catch (IOException e) {
			throw new WeiboException(e.getMessage(), -1);
		} finally {
			method.releaseConnection();
		}
	}
}
