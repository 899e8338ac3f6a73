/*
 * Checks SessionFilter end to end, with HostController as the guarded application. Unauthenticated
 * page requests are redirected to login.html, AJAX requests are refused with 401, and white-listed
 * client endpoints pass. A user can be carried into a new session by a dynamic ticket once, by a
 * static ticket repeatedly, or in cluster mode by the STATICTICKETCOOKIE cookie until logout.
 */
package com.garvalio.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvalio.sso.client.config.SSOConfig;

import java.net.HttpCookie;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SessionFilterTest extends AppTest {
	/**
	 * Expected /host/user reply for admin, in HostController's order: loginName, userId, userName,
	 * appCode, appName and remote IP.
	 */
	static final String ADMIN = "admin,1,Administrator,demo,demo,127.0.0.1";

	@Test
	void guardRedirectsOrRefusesUntilLoginAndPassesWhitelist() throws Exception {
		Browser browser = browser();
		HttpResponse<String> redirect = browser.get("/host/user");
		assertEquals(302, redirect.statusCode());
		assertEquals("http://127.0.0.1:" + port + "/login.html", redirect.headers().firstValue("Location").get());
		// The X-Requested-With: XMLHttpRequest header makes the filter answer 401 instead of a
		// redirect.
		assertEquals(401, browser.get("/host/user", "X-Requested-With", "XMLHttpRequest").statusCode());
		// isLogined lies under the white-listed /sso/client/ path, so it answers false rather than
		// redirecting.
		assertEquals("false", browser.get("/sso/client/isLogined").body());
		login(browser, "admin", "admin123", "0");
		assertEquals(ADMIN, browser.get("/host/user").body());
	}

	@Test
	void dynamicTicketLogsInAnotherSessionOnce() throws Exception {
		Browser host = browser();
		login(host, "admin", "admin123", "0");
		String ticket = host.get("/host/ticket?reusable=false").body();
		// The ticket and tAppCode parameters log in a browser that has no session. A second use of
		// the same dynamic ticket, or an arbitrary string, is redirected to login.
		assertEquals(ADMIN, browser().get("/host/user?ticket=" + ticket + "&tAppCode=demo").body());
		assertEquals(302, browser().get("/host/user?ticket=" + ticket + "&tAppCode=demo").statusCode());
		assertEquals(302, browser().get("/host/user?ticket=not-a-ticket&tAppCode=demo").statusCode());
	}

	@Test
	void staticTicketIsKeptInTheSessionAndReusable() throws Exception {
		Browser host = browser();
		login(host, "admin", "admin123", "0");
		String ticket = host.get("/host/ticket?reusable=true").body();
		// Asking twice gives the same static ticket, because it is kept in the host session.
		assertEquals(ticket, host.get("/host/ticket?reusable=true").body());
		assertEquals(ADMIN, browser().get("/host/user?ticket=" + ticket + "&tAppCode=demo").body());
		assertEquals(ADMIN, browser().get("/host/user?ticket=" + ticket + "&tAppCode=demo").body());
	}

	@Test
	void clusterCookieLogsInANewSessionUntilLogout() throws Exception {
		// isCluster is a static field shared by the running application, so the finally block
		// restores it for the other tests.
		SSOConfig.isCluster = true;
		try {
			Browser browser = browser();
			login(browser, "admin", "admin123", "0");
			String cookie = browser.cookies.getCookieStore().getCookies().stream()
					.filter(c -> c.getName().equals("STATICTICKETCOOKIE")).map(HttpCookie::getValue).findFirst().get();
			// A fresh browser holding only the cookie gets admin's page without logging in itself.
			assertEquals(ADMIN, browser().get("/host/user", "Cookie", "STATICTICKETCOOKIE=" + cookie).body());
			HttpResponse<String> logout = browser.get("/sso/client/logout");
			// Logout deletes the cookie with Max-Age=0, and afterwards the old cookie value no
			// longer logs anyone in.
			assertTrue(logout.headers().allValues("Set-Cookie").stream()
					.anyMatch(c -> c.startsWith("STATICTICKETCOOKIE=") && c.contains("Max-Age=0")));
			assertEquals(302, browser().get("/host/user", "Cookie", "STATICTICKETCOOKIE=" + cookie).statusCode());
		} finally {
			SSOConfig.isCluster = false;
		}
	}
}
