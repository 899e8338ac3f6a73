package com.garvalio.sso.client.service;

import com.garvalio.sso.data.oauth.OAuthInfo;
import com.garvalio.sso.data.ticket.RootTicket;

/**
 * Contract for storing a user who signed in through QQ, Weibo or Weixin. Each method receives the
 * provider's user info together with the RootTicket the system generated for that login.
 */
public interface Login3OAuth {
	/**
	 * 保存qq用户信息
	 * @param oAuthInfo 第三方登录获取的用户信息
	 * @param rootTicket 系统生成的RootTicket
	 */
	void saveQQUser(OAuthInfo oAuthInfo,RootTicket rootTicket);
	/**
	 * 保存微博用户信息
	 * @param oAuthInfo 第三方登录获取的用户信息
	 * @param rootTicket 系统生成的RootTicket
	 */
	void saveWeiboUser(OAuthInfo oAuthInfo,RootTicket rootTicket);
	/**
	 * 保存微信用户信息
	 * @param oAuthInfo 第三方登录获取的用户信息
	 * @param rootTicket 系统生成的RootTicket
	 */
	void saveWeixinUser(OAuthInfo oAuthInfo,RootTicket rootTicket);
}
