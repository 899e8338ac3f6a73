/*
 * Base class for the integration tests. It boots the whole application on an embedded Tomcat at a
 * random port and starts SSOServerStub before each test class. Its helpers open independent
 * browsers, post a JSON login and find the Tomcat session behind a browser's JSESSIONID cookie, so
 * tests can inspect session attributes or expire the session directly.
 */
package com.garvalio.sso.client;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.http.HttpResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;

import ssostub.SSOServerStub;

/**
 * The application as its start builds it, on a real embedded Tomcat, against the SSO server stand-in.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
abstract class AppTest {
	@LocalServerPort
	int port;
	@Autowired
	ServletWebServerApplicationContext context;

	@BeforeAll
	static void startSSOServer() {
		SSOServerStub.start();
	}

	Browser browser() {
		return new Browser(port);
	}

	/**
	 * The values go into the JSON unescaped, so they must contain no quote or backslash.
	 */
	HttpResponse<String> login(Browser browser, String loginName, String password, String encryptType) throws IOException, InterruptedException {
		return browser.post("/sso/client/login",
				"{\"loginName\":\"" + loginName + "\",\"password\":\"" + password + "\",\"encryptType\":\"" + encryptType + "\"}");
	}

	/** the container's session of a browser, null when there is none */
	Session session(Browser browser) throws IOException {
		// The session id comes from the browser's own cookie store, so it reflects the last
		// response that set JSESSIONID.
		String id = browser.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
				.map(HttpCookie::getValue).findFirst().orElse("");
		// The web application is taken as the first child of the Tomcat host, which relies on the
		// embedded server deploying a single context.
		Context webapp = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
		return webapp.getManager().findSession(id);
	}
}
