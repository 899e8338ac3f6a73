/*
 * Holds the shared string constants of the single sign-on code. These are the request and cookie
 * keys for tickets, app code and remote IP, plus one- or two-character code values for ticket
 * kind, request type, login result, login source, encryption type and operation type.
 */
package com.garvalio.sso.data;

import com.garvalio.framework.configure.ConfigHelper;

public class Constants {
	
	public static final String ROOTTICKET="rootTicket";			
	public static final String SSOROOTTICKET="ssoRootTicket";	
	public static final String TICKET="ticket";	
	
	public static final String APPCODE="tAppCode";			
	
	public static final String REMOTEIP="remoteIp";			
	
	/**
	 * Read once from configuration under the key SESSION.USERID when the class is first loaded, so
	 * later changes to that setting do not reach this field.
	 */
	public static final String SESSION_USERID=ConfigHelper.getConfig("SESSION.USERID");				
	
	public static final String DYNAMIC_TICKET="0";			//动态的ticket
	public static final String STATIC_TICKET="1";			//静态的ticket
	public static final String STATIC_TICKET_COOKIE="STATICTICKETCOOKIE";			//静态的ticket

	public static final String TYPE_LOGIN="0";			//前台发送登录请求
	public static final String TYPE_SSO="1";			//单点登录跳转首页
	public static final String TYPE_OTHER="2";			//其他方式
	
	public static final String LOGIN_SUCCESS="1";		//登录成功
	public static final String LOGIN_ERROR="0";			//登录失败
	
	public static final String LOGIN_SOURCE_MOBILE="0";			//移动端
	public static final String LOGIN_SOURCE_WEB="1";			//pc
	
	public static final String ENCRYPT_TYPE_RSA="0";//加密方式
	public static final String ENCRYPT_TYPE_AES="1";
	
	public static final String OPT_LOGIN="1";//操作类型
	public static final String OPT_LOGOUT="0";
	public static final String OPT_OTHER="2";
	
	public static String WHITE_URLS = "whiteUrls"; //URL白名单
	
	public static final String QQ_LOGIN_INFO="QQ_LOGIN_INFO";   //存放session中qq登录的用户信息
	public static final String WEIBO_LOGIN_INFO="WEIBO_LOGIN_INFO";   //存放session中微博登录的用户信息
	/**
	 * Unlike the QQ and Weibo keys, this value starts in lower case, so session lookups must use
	 * the constant rather than a retyped upper-case key.
	 */
	public static final String WEIXIN_LOGIN_INFO="weixin_LOGIN_INFO";   //存放session中微信登录的用户信息
}
