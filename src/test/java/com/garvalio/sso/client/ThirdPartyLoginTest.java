/*
 * Follows the QQ, Weibo and WeChat logins redirect by redirect. The app sends the browser to the
 * provider, the provider redirects back to the app's callback, and the callback redirects to
 * /sso/client/isLogined with the user logged in and the provider's data kept in the session.
 * Failure paths covered are a wrong QQ state, a bad Weibo code, and a WeChat callback with no code
 * or a bad one.
 */
package com.garvalio.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvalio.sso.data.oauth.OAuthInfo;

import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import ssostub.ProviderStub;

class ThirdPartyLoginTest extends AppTest {

	@Test
	void qqLoginComesBackLoggedIn() throws Exception {
		Browser browser = browser();
		// One line makes two hops: the app's 302 to the provider, then the provider's 302 back to
		// the callback.
		HttpResponse<String> back = browser.get(location(browser.get("/sso/client/qqLogin")));
		// The callback, resent at the test port, logs the user in and redirects to isLogined.
		assertTrue(location(browser.get(here(back))).endsWith("/sso/client/isLogined"));
		assertEquals("true", browser.get("/sso/client/isLogined").body());
		assertNotNull(session(browser).getSession().getAttribute("QQ_LOGIN_INFO"));

		Browser other = browser();
		back = other.get(location(other.get("/sso/client/qqLogin")));
		// Everything from state= on is replaced, so the callback sees a state that differs from
		// the session's and sends the browser to login.html.
		String wrongState = here(back).replaceAll("state=.*", "state=wrong");
		assertTrue(location(other.get(wrongState)).endsWith("/login.html"));
	}

	@Test
	void weiboLoginComesBackLoggedInAndLogoutEndsTheWeiboSession() throws Exception {
		Browser browser = browser();
		HttpResponse<String> back = browser.get(location(browser.get("/sso/client/weiboLogin")));
		assertTrue(location(browser.get(here(back))).endsWith("/sso/client/isLogined"));
		assertEquals("true", browser.get("/sso/client/isLogined").body());
		OAuthInfo weibo = (OAuthInfo) session(browser).getSession().getAttribute("WEIBO_LOGIN_INFO");
		browser.get("/sso/client/logout");
		// Logout ends the Weibo session of the token stored at login, and ProviderStub records it.
		assertTrue(ProviderStub.endedWeiboSessions.contains(weibo.getAccessToken()));

		// A rejected code makes the Weibo token request fail, and the callback answers 500.
		assertEquals(500, browser().get("/sso/client/afterWeiboLogin?code=bad").statusCode());
	}

	@Test
	void weixinLoginComesBackLoggedIn() throws Exception {
		Browser browser = browser();
		String connect = location(browser.get("/sso/client/weixinLogin"));
		// WeChat's redirect_uri already carries the test port, so its callback is followed as
		// given, without here().
		assertTrue(connect.contains("redirect_uri=http://127.0.0.1:" + port + "/sso/client/afterWeixinLogin&"), connect);
		HttpResponse<String> back = browser.get(connect);
		assertTrue(location(browser.get(location(back))).endsWith("/sso/client/isLogined"));
		assertEquals("true", browser.get("/sso/client/isLogined").body());
		// The session attribute names differ in case: QQ_LOGIN_INFO and WEIBO_LOGIN_INFO, but
		// weixin_LOGIN_INFO.
		assertNotNull(session(browser).getSession().getAttribute("weixin_LOGIN_INFO"));

		Browser other = browser();
		HttpResponse<String> noCode = other.get("/sso/client/afterWeixinLogin");
		// A callback without a code answers 200 and logs nobody in, whereas a bad code redirects
		// to login.html.
		assertEquals(200, noCode.statusCode());
		assertEquals("false", other.get("/sso/client/isLogined").body());
		assertTrue(location(other.get("/sso/client/afterWeixinLogin?code=bad")).endsWith("/login.html"));
	}

	private static String location(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").get();
	}

	/** the path and query of a redirect to the app's configured address, for the app on its test port */
	private static String here(HttpResponse<String> redirect) {
		URI uri = URI.create(location(redirect));
		// The raw forms keep the percent-encoding of the callback's parameters when Browser sends
		// them again.
		return uri.getRawPath() + "?" + uri.getRawQuery();
	}
}
