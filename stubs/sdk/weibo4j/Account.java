package weibo4j;

import java.util.ResourceBundle;

import org.apache.commons.httpclient.methods.GetMethod;

import weibo4j.model.WeiboException;

/**
 * Stand-in for the Weibo SDK's account API: ends the Weibo session of an access token at
 * baseURL + account/end_session (baseURL from config.properties).
 */
public class Account {
	private final String accessToken;

	public Account(String accessToken) {
		this.accessToken = accessToken;
	}

	public void endSession() throws WeiboException {
		Oauth.execute(new GetMethod(ResourceBundle.getBundle("config").getString("baseURL") + "account/end_session?access_token=" + accessToken));
	}
}
