/*
 * Reacts to session destruction, whether by invalidation or timeout, by binding the ending session
 * into SessionUtil's thread-local slot and asking SSOClient to log out. Session creation is
 * ignored.
 */
package com.garvalio.sso.client.listener;

import com.garvalio.sso.client.SSOClient;
import com.garvalio.sso.client.filter.SessionUtil;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * session listener.
 */
public class SessionListener implements HttpSessionListener {

	public static final Logger log = LoggerFactory.getLogger(SessionListener.class);

	/**
	 * ssoClient处理单点登录.
	 */
	private SSOClient ssoClient = new SSOClient();


	@Override
	public void sessionCreated(HttpSessionEvent se) {
		//nothing to do
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		try {
			// 把结束的session交给SessionUtil，超时结束的session也在SSO服务器注销
			SessionUtil.setSession(se.getSession());
			// Exceptions are logged and not rethrown, so a failed logout does not disturb the
			// container's session teardown.
			ssoClient.logoutRedirectLogin();
		} catch (Exception e) {
			log.error("注销重定向到登录页面失败！",e);
		}
	}
}
