/*
 * Exercises the SSO client's /sso/client endpoints over HTTP against SSOServerStub. It covers
 * password logins with both encryptType values, login state, the RSA key, logout and session
 * expiry, the online count, role checks and the call log. One part calls SSOClient directly and
 * points its RestTemplate at MockRestServiceServer to feed it a reply that is no ticket.
 */
package com.garvalio.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.alibaba.fastjson.JSONObject;
import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.client.filter.SessionUtil;
import com.garvalio.sso.data.Constants;
import com.garvalio.sso.data.ticket.RootTicket;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

@ExtendWith(OutputCaptureExtension.class)
class SSOControllerTest extends AppTest {

	@Test
	void loginWithPlainAndAesPasswords() throws Exception {
		// Both encryptType values get the same password here; each must give 0001 and leave the
		// user in that browser's fresh session, while a wrong password gives 0003.
		for (String encryptType : new String[] {"0", "1"}) {
			Browser browser = browser();
			assertEquals("0001", login(browser, "admin", "admin123", encryptType).body());
			RootTicket rootTicket = (RootTicket) session(browser).getSession().getAttribute("rootTicket");
			assertEquals("admin", rootTicket.getLoginName());
			// The session also holds the user id alone under Constants.SESSION_USERID; for admin
			// it is "1".
			assertEquals("1", session(browser).getSession().getAttribute(Constants.SESSION_USERID));
		}
		assertEquals("0003", login(browser(), "admin", "wrong", "1").body());

		// a reply of /check that is no ticket ends the login with an error code
		SessionUtil.setSession(new MockHttpSession());
		// The direct calls run with a MockHttpSession bound through SessionUtil, which is reset to
		// null at the end.
		SSOClient client = new SSOClient();
		// checkPwd runs before the mock is bound, so this ticket comes from SSOServerStub; only
		// the later /check request gets the mocked reply, and analysTicket answers 0007 for it.
		String ticket = client.checkPwd("admin", "admin123", null, "0", null);
		MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(client, "restTemplate")).build()
				.expect(requestTo(SSOConfig.baseUrl + "/sso/server/check")).andRespond(withSuccess("not a ticket", MediaType.TEXT_PLAIN));
		assertEquals("0007", client.analysTicket(ticket, null));
		SessionUtil.setSession(null);
	}

	@Test
	void isLoginedFollowsTheLogin() throws Exception {
		Browser browser = browser();
		assertEquals("false", browser.get("/sso/client/isLogined").body());
		login(browser, "admin", "admin123", "0");
		assertEquals("true", browser.get("/sso/client/isLogined").body());
	}

	@Test
	void rsaKeyComesAsJson() throws Exception {
		// The RSA key is answered as JSON. Its hex modulus must exceed 200 digits, which is more
		// than 800 bits.
		JSONObject key = JSONObject.parseObject(browser().get("/sso/client/rsakey?loginName=admin").body());
		assertEquals("10001", key.getString("exponent"));
		assertTrue(key.getString("modulus").length() > 200);
	}

	@Test
	void logoutEndsTheSessionHereAndOnTheServer() throws Exception {
		Browser browser = browser();
		login(browser, "admin", "admin123", "0");
		// The count is taken after this login and may include other sessions, so only the drop is
		// checked.
		int online = onlineNum();
		// The session object is kept before logout, because logout invalidates it and a fresh
		// lookup would no longer find it.
		var session = session(browser);
		HttpResponse<String> logout = browser.get("/sso/client/logout");
		assertEquals(302, logout.statusCode());
		// Only the ending of Location is checked, so the host and port of the login URL do not
		// matter.
		assertTrue(logout.headers().firstValue("Location").orElse("").endsWith("/login.html"));
		assertFalse(session.isValid());
		assertEquals("false", browser.get("/sso/client/isLogined").body());
		assertEquals(online - 1, onlineNum());

		// a session that times out is logged out on the server too
		login(browser, "admin", "admin123", "0");
		// expire() ends the Tomcat session as a timeout would, notifying the session listeners.
		// With online at 3, for example, logout gives 2, the second login 3 again and the expiry
		// 2, so the assertion shows that the timeout reached the server.
		session(browser).expire();
		assertEquals(online - 1, onlineNum());
	}

	@Test
	void onlineNumCountsLoginsUntilLogout() throws Exception {
		// The count is per appCode demo and loginSource 1, the parameters onlineNum always sends.
		int before = onlineNum();
		Browser browser = browser();
		login(browser, "guest", "guest123", "0");
		assertEquals(before + 1, onlineNum());
		browser.get("/sso/client/logout");
		assertEquals(before, onlineNum());
	}

	@Test
	void roleChecksAnswerTheServersTicket() throws Exception {
		SSOClient client = new SSOClient();
		String admin = "{\"loginName\":\"admin\",\"password\":\"admin123\",\"roleIds\":[\"r1\"]}";
		String guest = "{\"loginName\":\"guest\",\"password\":\"guest123\",\"roleIds\":[\"r1\"]}";
		// The replies are encrypted, so decryptTicket opens them. On both endpoints the same role
		// r1 is granted to admin with 0001 and refused to guest with 0009.
		assertEquals("0001", client.decryptTicket(browser().post("/sso/client/authDefaultRole", admin).body()).getResultCode());
		assertEquals("0009", client.decryptTicket(browser().post("/sso/client/authDefaultRole", guest).body()).getResultCode());
		assertEquals("0001", client.decryptTicket(browser().post("/sso/client/authRoles", admin).body()).getResultCode());
		assertEquals("0009", client.decryptTicket(browser().post("/sso/client/authRoles", guest).body()).getResultCode());
	}

	@Test
	void callLogShowsMethodArgumentsAndResultButNoPassword(CapturedOutput output) throws Exception {
		login(browser(), "admin", "admin123", "0");
		// The call log must show the password argument as six asterisks and the result 0001, and
		// the clear password must appear nowhere in the captured output.
		assertTrue(output.getOut().contains("SSOClient的方法为：login,参数为：[admin, ******, null, 0, null],返回值为：0001"), output.getOut());
		assertFalse(output.getOut().contains("admin123"));
	}

	private int onlineNum() throws Exception {
		// A fresh browser is used so that the query carries no session of its own.
		return Integer.parseInt(browser().get("/sso/client/online/num?appCode=demo&loginSource=1").body());
	}
}
