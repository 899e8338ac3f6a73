package com.garvalio.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class SSOControllerTest {
	@LocalServerPort
	int port;

	@Test
	void isLoginedIsFalseForANewSession() throws Exception {
		assertEquals("false", new Browser(port).get("/sso/client/isLogined").body());
	}
}
