/*
 * Endpoints the tests call as host application code. /host/ticket returns a static or a dynamic
 * ticket for the configured appCode, as chosen by the reusable parameter. /host/user joins the
 * session user's fields with commas, which SessionFilterTest compares with its ADMIN string.
 */
package com.garvalio.sso.client;

import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.client.filter.SessionUtil;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Host application code: asks SSOClient for tickets, and SessionUtil for the logged-in user. */
@RestController
class HostController {
	private final SSOClient ssoClient;

	HostController(SSOClient ssoClient) {
		this.ssoClient = ssoClient;
	}

	@GetMapping("/host/ticket")
	String ticket(@RequestParam boolean reusable) {
		return reusable ? ssoClient.getStaticTicket(SSOConfig.appCode) : ssoClient.getDynamicTicket(SSOConfig.appCode);
	}

	@GetMapping("/host/user")
	String user() {
		// String.join writes the word null for a null field, so a missing value still shows in its
		// place.
		return String.join(",", SessionUtil.getLoginName(), SessionUtil.getLoginUserId(), SessionUtil.getLoginUserName(),
				SessionUtil.getLoginAppCode(), SessionUtil.getLoginAppName(), SessionUtil.getLoginRemoteIp());
	}
}
