/*
 * Client-side single sign-on helper that calls a central server through RestTemplate, posting
 * parameter maps to endpoints under SSOConfig.baseUrl and getting back AES-encrypted JSON tickets
 * that it decrypts with the shared SSOConfig.secret. Login runs checkPwd to obtain a ticket, then
 * analysTicket decrypts it, has the server confirm it and rebuilds the current HTTP session around
 * the returned RootTicket. After that, getStaticTicket and getDynamicTicket encrypt the session's
 * RootTicket with a fresh random from getRandom to request per-application tickets, and logout
 * sends it back to end the login. Session, request and response are reached through SessionUtil,
 * so most methods expect to run inside a web request.
 */
package com.garvalio.sso.client;

import com.alibaba.fastjson.JSON;
import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.client.filter.SessionUtil;
import com.garvalio.sso.data.Constants;
import com.garvalio.sso.data.ResultCode;
import com.garvalio.sso.data.rsa.RSAKey;
import com.garvalio.sso.data.ticket.RootTicket;
import com.garvalio.sso.data.ticket.Ticket;
import com.garvalio.sso.util.EncryptUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class SSOClient {
	public final static Logger log = LoggerFactory.getLogger(SSOClient.class);
	private RestTemplate restTemplate = new RestTemplate();

	/**
	 * 登录
	 * @param loginName
	 *            登录名
	 * @param password
	 *            密码
	 * @param appCode
	 *            单点登录后跳转到应用编码
	 * @param encryptType
	 *            密码加密方式，0-不加密，1-AES加密
	 * @param random  
	 *            密码加密随机字符串
	 * @return
	 */
	public String login(String loginName, String password, String appCode, String encryptType , String random) {
		// checkPwd returns the server's still-encrypted ticket string, and analysTicket turns it
		// into a result code, so login yields a ResultCode value rather than a ticket.
		String ticketStr = checkPwd(loginName, password, appCode, encryptType, random);
		return analysTicket(ticketStr, appCode);
	}

	@SuppressWarnings("unchecked")
	public String analysTicket(String ticketStr, String appCode) {
		Ticket ticket = decryptTicket(ticketStr);
		// A null ticket is reported as a decrypt error instead of being dereferenced.
		if(ticket == null) {
			return ResultCode.SSO_TICKET_DECRYPT_ERROR;
		}
		// Only an OK code from the locally decoded ticket leads on to the server check. Any other
		// code is returned unchanged at the end.
		if (ResultCode.SSO_OK.equals(ticket.getResultCode())) {
			// 校验ticket
			ticket = checkTicket(ticketStr, appCode);
			if(ticket == null) {
				return ResultCode.SSO_TICKET_DECRYPT_ERROR;
			}
			if (ResultCode.SSO_OK.equals(ticket.getResultCode())) {
				// Every attribute except the login IP is removed before the new RootTicket and
				// user id are stored, so values from an earlier login do not carry over into this
				// one.
				Enumeration<String> atts = SessionUtil.getSession().getAttributeNames();
				// 将ticket放到session中
				RootTicket rootTicket = ticket.getRootTicket();
				// 删除session中原有的值，登录IP除外
				while(atts.hasMoreElements()){
					String name = atts.nextElement();
					if (!Constants.REMOTEIP.equals(name)) {
						SessionUtil.getSession().removeAttribute(name);
					}
				}
				SessionUtil.getSession().setAttribute("rootTicket", rootTicket);
				SessionUtil.getSession().setAttribute(Constants.SESSION_USERID,rootTicket.getUserId());
				//集群处理
				if(SSOConfig.isCluster) {
					// In cluster mode a static ticket for this application is fetched now and kept
					// both in the session and as a cookie. getTicket later reads that session copy
					// to log the user in again automatically.
					String staticTicket = this.getStaticTicket(SSOConfig.appCode);
					SessionUtil.getSession().setAttribute(SSOConfig.appCode + "-" + "ssoRootTicket", staticTicket);
					SessionUtil.setCookieSession(staticTicket);
				}
			}
		}
		// The code returned comes from the check response when that step ran, otherwise from the
		// first decode.
		return ticket.getResultCode();
	}
	
	/**
	 * 解密ticket
	 * 
	 * @param ticketStr
	 * @return
	 */
	public Ticket decryptTicket(String ticketStr) {
		// Every ticket received from the server passes through here: AES-decrypt with the shared
		// secret, then map the JSON onto Ticket.
		String ticketStrDecode = EncryptUtil.aesDecrypt(ticketStr, SSOConfig.secret);
		Ticket ticket = JSON.parseObject(ticketStrDecode, Ticket.class);
		return ticket;
	}

	/**
	 * The inverse of decryptTicket: serialize any object to JSON and AES-encrypt it with the same
	 * secret.
	 */
	private String encryptTicket(Object ticket) {
		return EncryptUtil.aesEncrypt(JSON.toJSONString(ticket), SSOConfig.secret);
	}

	/**
	 * 根据登录用户登录名及随机字符串对密码做加密传输
	 * @param loginName 登录用户登录名
	 * @param password 密码
	 * @param appCode   业务系统
	 * @param encryptType 加密类型，0-不加密，1-AES加密
	 * @return
	 */
	public String checkPwd(String loginName, String password, String appCode, String encryptType, String random) {
		// An empty appCode falls back to this client's configured code. checkTicket,
		// authDefaultRole and authRoles apply the same rule.
		if(StringUtils.isEmpty(appCode)) {
			appCode = SSOConfig.appCode;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", loginName);

		// With type "1", any random passed in is replaced by a fresh one from the server for this
		// login name. The password plus that random is encrypted, and the same random goes out in
		// the random field. With "0" the password is sent as given, along with the caller's
		// random. With any other value no password entry is added.
		if ("1".equals(encryptType)) {
			random = getRandom(loginName);
			String passwordEncode = EncryptUtil.aesEncrypt(password + random, SSOConfig.secret);
			params.put("password", passwordEncode);
		}else if ("0".equals(encryptType)) {
			params.put("password", password);
		}

		params.put("appCode", appCode);
		params.put("encryptType", encryptType);
		params.put("remoteIp", SessionUtil.getLoginRemoteIp());
		params.put("random", random);
		// The response body is returned raw, still encrypted.
		String ticket = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/login", params, String.class);
		return ticket;
	}

	/**
	 * 校验ticket
	 * 
	 * @param ticket
	 * @param appCode
	 *            单点登录后跳转到应用编码
	 * @return
	 */
	public Ticket checkTicket(String ticket, String appCode) {
		if(StringUtils.isEmpty(appCode)) {
			appCode = SSOConfig.appCode;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("ticket", ticket);
		params.put("appCode", appCode);
		String ticketStr = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/check", params, String.class);
		// The check endpoint's answer is decrypted here, so callers receive a Ticket, not a
		// string.
		return decryptTicket(ticketStr);
	}
	
	/**
	 * 解密ticket获取RootTicket
	 * 
	 * @param ticketStr
	 * @return
	 */
	public RootTicket getRootTicket(String ticketStr) {
		// The RootTicket is read straight from the locally decrypted string, without a server
		// check.
		Ticket ticket = decryptTicket(ticketStr);
		return ticket.getRootTicket();
	}

	/**
	 * RestTemplate binds the JSON response onto RSAKey.
	 */
	public RSAKey getRSAPublicKey(String loginName) {
		// 参数以URI变量传入，由RestTemplate负责编码
		RSAKey rsaKey = restTemplate.getForObject(
				SSOConfig.baseUrl + "/sso/server/rsakey?loginName={loginName}&appCode={appCode}&source=1",
				RSAKey.class, loginName, SSOConfig.appCode);
		return rsaKey;
	}
	
	/**
	 * Shared by the static and dynamic ticket requests, which differ only in restUrl. An empty
	 * string is the failure value on every path except success.
	 */
	private String getTicket(String redirectAppCode, String restUrl, boolean isReLogin){
		long startTime = System.currentTimeMillis();
		RootTicket rootTicket = SessionUtil.getLoginInfo();
		if (rootTicket == null) {
			log.warn("sso客户端获取票据失败，用户没有登录！单点登录应用编码：" + redirectAppCode);
			return "";
		}
		// Each request fetches a fresh random and sets it on the RootTicket before encryption, so
		// two requests never send the same encrypted rootTicket text unless the server repeats a
		// random.
		String random = getRandom(rootTicket.getLoginName());
		rootTicket.setRandom(random);
		String rootTicketStr = encryptTicket(rootTicket);
		Map<String, String> params = new HashMap<String, String>();
		params.put("rootTicket", rootTicketStr);
		params.put("redirectAppCode", redirectAppCode);
		params.put("loginName", rootTicket.getLoginName());
		params.put("appCode", rootTicket.getAppCode());
		String ticketStr = restTemplate.postForObject(
				restUrl, params,
				String.class);
		Ticket ticket = decryptTicket(ticketStr);
		// Only an OK code returns the application ticket. Every other code is logged and falls
		// through to the empty string.
		if (ResultCode.SSO_OK.equals(ticket.getResultCode())) {
			long endTime = System.currentTimeMillis();
			log.info("获取单点登录票据成功，单点登录应用编码：" + redirectAppCode + "，执行时间：" + (endTime - startTime) + "ms");
			return ticket.getSsoAppTicket();
		} else if(ResultCode.SSO_ROOT_TICKET_INVALID.equals(ticket.getResultCode())) {
			log.warn("获取票据失败，根票据无效，原因：根票据过期或票据伪造，或用户已在其他客户端登录，请重新登录！单点登录应用编码：" + redirectAppCode);
		} else if(ResultCode.SSO_USER_NOT_LOGIN.equals(ticket.getResultCode())) {
			log.warn("sso服务器获取票据失败，用户没有登录，请重新登录！单点登录应用编码：" + redirectAppCode);
			// 客户端session未注销，重新登录一次
			if(SessionUtil.isAuthenticated() && isReLogin) {
				log.warn("客户端session未注销，自动重新登录系统");
				String staticTicket = (String) SessionUtil.getSession().getAttribute(SSOConfig.appCode + "-" + "ssoRootTicket");
				if(StringUtils.isNotEmpty(staticTicket) && ResultCode.SSO_OK.equals(analysTicket(URLDecoder.decode(staticTicket, StandardCharsets.UTF_8), null))) {
					return getTicket(redirectAppCode, restUrl, false);
				}
			}
		} else if(ResultCode.SSO_TICKET_ENCODE_ERROR.equals(ticket.getResultCode())) {
			log.warn("票据编码异常！单点登录应用编码：" + redirectAppCode);
		} else if(ResultCode.SSO_USER_NO_AUTHORITY.equals(ticket.getResultCode())) {
			log.warn("获取票据失败，用户没有" + redirectAppCode + "应用的角色权限！单点登录应用编码：" + redirectAppCode);
		}
		return "";
	}

	/**
	 * 获取静态ticket值
	 * @param redirectAppCode 单点登录跳转业务系统
	 * @return
	 */
	public String getStaticTicket(String redirectAppCode) {
		HttpSession session = SessionUtil.getSession();
		String staticTicket = "";
		// A stored static ticket is reused only for this client's own appCode, when it is
		// non-empty and the decoded Ticket stored beside it under the "-2" key is less than 10
		// hours old. 10 * 60 * 60 * 1000 = 36,000,000 ms, so a ticket created at time t is reused
		// until t + 36,000,000 ms.
		if (session != null && SSOConfig.appCode.equals(redirectAppCode)) {
			staticTicket = (String)SessionUtil.getSession().getAttribute(redirectAppCode + "-" + "ssoRootTicket");
			if(StringUtils.isNotEmpty(staticTicket)) {
				Ticket ticket = (Ticket)SessionUtil.getSession().getAttribute(redirectAppCode + "-" + "ssoRootTicket"+"-2");
				if(ticket!=null && ticket.getCreateTime()!=null && (new Date(ticket.getCreateTime().getTime()+10 * 60 * 60 * 1000)).after(new Date())){
					return staticTicket;
				}
			}
		}

		// Otherwise a new static ticket is requested, with an empty appCode meaning this client's
		// own.
		redirectAppCode = StringUtils.isEmpty(redirectAppCode) ? SSOConfig.appCode : redirectAppCode;
		staticTicket = getTicket(redirectAppCode, SSOConfig.baseUrl + "/sso/server/static/ticket", true);
		// Only this client's own ticket is cached. It is stored even when empty, which overwrites
		// an older value. Its decoded form goes under "-2" so that the age check above can read
		// createTime on the next call. A decode failure is only logged.
		if(SSOConfig.appCode.equals(redirectAppCode)) {
			SessionUtil.getSession().setAttribute(redirectAppCode + "-" + "ssoRootTicket", staticTicket);
			if(StringUtils.isNotEmpty(staticTicket)) {
				try {
					String staticTicketDecode = URLDecoder.decode(staticTicket,"utf-8");
					Ticket ticket = decryptTicket(staticTicketDecode);
					SessionUtil.getSession().setAttribute(redirectAppCode + "-" + "ssoRootTicket"+"-2", ticket);
				}catch(Exception e) {
					log.error("解码静态票据失败！",e);
				}
			}
		}
		return staticTicket;
	}
	
	/**
	 * 获取动态ticket
	 * @param redirectAppCode 单点登录跳转业务系统
	 * @return
	 */
	public String getDynamicTicket(String redirectAppCode) {
		// Dynamic tickets are never cached: each call is a server round trip.
		redirectAppCode = StringUtils.isEmpty(redirectAppCode) ? SSOConfig.appCode : redirectAppCode;
		return getTicket(redirectAppCode, SSOConfig.baseUrl + "/sso/server/dynamic/ticket", true);
	}

	public String logout() {
		RootTicket rootTicket = SessionUtil.getLoginInfo();
		// With no login info in the session there is nothing to end, and SSO_OK is returned
		// without contacting the server.
		if (rootTicket != null) {
			String random = getRandom(rootTicket.getLoginName());
			rootTicket.setRandom(random);
			String rootTicketStr = encryptTicket(rootTicket);
			Map<String, String> params = new HashMap<String, String>();
			params.put("rootTicket", rootTicketStr);
			params.put("loginName", rootTicket.getLoginName());
			params.put("appCode", rootTicket.getAppCode());
			String cookieTicket = (String) SessionUtil.getSession().getAttribute(SSOConfig.appCode + "-" + "ssoRootTicket");
			try {
				if(StringUtils.isNotEmpty(cookieTicket)) {
					cookieTicket = URLDecoder.decode(cookieTicket, "utf-8");	
				}
			} catch (UnsupportedEncodingException e) {
				log.error("解码静态票据失败！", e);
			}
			params.put("STATICTICKETCOOKIE", cookieTicket);
			String result = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/logout", params, String.class);
			// The local session is cleared only after the server call returns, so an exception
			// from postForObject leaves the local login in place.
			SessionUtil.logout();
		
			return result;
		}
		return ResultCode.SSO_OK;
	}

	public void logoutRedirectLogin() throws IOException {
		logout();
		// The redirect is skipped when no request or response is bound. The target is the context
		// path followed by SSOConfig.loginUrl, for example "/app" + "/login" giving "/app/login".
		if(SessionUtil.getResponse()!=null && SessionUtil.getRequest()!=null){
			SessionUtil.getResponse().sendRedirect(SessionUtil.getRequest().getContextPath() + SSOConfig.loginUrl);
		}
	}

	/**
	 * 查询在线用户数
	 * @param appCode 应用编码
	 * @param loginSource 登录源
	 * @return
	 */
	public int onlineNum(String appCode, String loginSource) {
		// appCode and loginSource are written into the URL text directly rather than passed as URI
		// variables. The Integer body is unboxed into the int return.
		Integer result = restTemplate.getForObject(
				SSOConfig.baseUrl + "/sso/server/online/num?appCode=" +appCode + "&loginSource=" + loginSource,
				Integer.class);
		return result;
	}
	
	/**
	 * 获取密码加密用的随机字符串
	 * @param loginName
	 */
	public String getRandom(String loginName) {
		// 参数以URI变量传入，由RestTemplate负责编码
		return restTemplate.getForObject(
				SSOConfig.baseUrl + "/sso/server/random?loginName={loginName}&appCode={appCode}&source=1",
				String.class, loginName, SSOConfig.appCode);
	}

	/**
	 * 保存QQ用户
	 * @param accessToken QQ互联accessToken
	 * @param openID QQ互联openID
	 * @param appCode
	 * @return
	 */
	public String saveQQUser(String accessToken, String openID, String appCode) {
		Map<String, String> params = new HashMap<String, String>();
		// The random is requested with an empty login name. Each credential has the random
		// appended before AES encryption, and the random itself is sent in plain form.
		String random = getRandom("");
		params.put("accessToken", EncryptUtil.aesEncrypt(accessToken + random, SSOConfig.secret));
		params.put("openID", EncryptUtil.aesEncrypt(openID + random, SSOConfig.secret));
		params.put("random", random);
		params.put("appCode", appCode);
		String result = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/saveQQUser", params, String.class);
		return result;
	}

	/**
	 * 保存微博用户
	 * @param accessToken 微博accessToken
	 * @param uid 微博uid
	 * @param appCode 应用编码
	 * @return
	 */
	public String saveWeiboUser(String accessToken, String uid, String appCode) {
		Map<String, String> params = new HashMap<String, String>();
		// Same scheme as saveQQUser, with the uid field in place of openID.
		String random = getRandom("");
		params.put("accessToken", EncryptUtil.aesEncrypt(accessToken + random, SSOConfig.secret));
		params.put("uid", EncryptUtil.aesEncrypt(uid + random, SSOConfig.secret));
		params.put("random", random);
		params.put("appCode", appCode);
		String result = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/saveWeiboUser", params, String.class);
		return result;
	}

	/**
	 * 保存微信用户
	 * @param accessToken 微信accessToken
	 * @param openID 微信openID
	 * @param appCode 应用编码
	 * @return
	 */
	public String saveWeixinUser(String accessToken, String openID, String appCode) {
		Map<String, String> params = new HashMap<String, String>();
		// Same scheme as saveQQUser, posted to the WeChat endpoint.
		String random = getRandom("");
		params.put("accessToken", EncryptUtil.aesEncrypt(accessToken + random, SSOConfig.secret));
		params.put("openID", EncryptUtil.aesEncrypt(openID + random, SSOConfig.secret));
		params.put("random", random);
		params.put("appCode", appCode);
		String result = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/saveWeixinUser", params, String.class);
		return result;
	}

	/**
	 * 根据登录用户登录名及随机字符串对密码做加密传输
	 * @param loginName 登录用户登录名
	 * @param password 密码
	 * @param appCode	 业务系统
	 * @param encryptType 加密类型，0-不加密，1-AES加密
	 * @param random 加密随机字符串，若没有传空
	 * @return
	 */
	public String authDefaultRole(String loginName, String password, String appCode, String encryptType, String random) {
		// Builds exactly the parameters of checkPwd but posts them to the authDefaultRole
		// endpoint, returning the raw response.
		if(StringUtils.isEmpty(appCode)) {
			appCode = SSOConfig.appCode;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", loginName);

		if ("1".equals(encryptType)) {
			random = getRandom(loginName);
			String passwordEncode = EncryptUtil.aesEncrypt(password + random, SSOConfig.secret);
			params.put("password", passwordEncode);
		}else if ("0".equals(encryptType)) {
			params.put("password", password);
		}

		params.put("appCode", appCode);
		params.put("encryptType", encryptType);
		params.put("remoteIp", SessionUtil.getLoginRemoteIp());
		params.put("random", random);
		String ticket = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/authDefaultRole", params, String.class);
		return ticket;
	}

	/**
	 * 查询请求应用指定角色
	 * @param loginName 登录用户登录名
	 * @param password 密码
	 * @param roleIds 角色id
	 * @param appCode 业务系统
	 * @param encryptType 加密类型，0-不加密，1-AES加密
	 * @param random 加密随机字符串，若没有传空
	 * @return
	 */
	public String authRoles(String loginName, String password, String[] roleIds, String appCode, String encryptType, String random) {
		if (StringUtils.isEmpty(appCode)) {
			appCode = SSOConfig.appCode;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", loginName);

		if ("1".equals(encryptType)) {
			random = getRandom(loginName);
			String passwordEncode = EncryptUtil.aesEncrypt(password + random, SSOConfig.secret);
			params.put("password", passwordEncode);
		}else if ("0".equals(encryptType)) {
			params.put("password", password);
		}

		params.put("appCode", appCode);
		params.put("encryptType", encryptType);
		params.put("remoteIp", SessionUtil.getLoginRemoteIp());
		params.put("random", random);
		// The roleIds array goes into the map as a single value, and RestTemplate's message
		// converter serializes the whole map as the request body.
		params.put("roleIds", roleIds);
		String ticket = restTemplate.postForObject(SSOConfig.baseUrl + "/sso/server/authRoles", params, String.class);
		return ticket;
	}
	
	/**
	 * Created lazily by getHttpClient and then reused for every later call, backed by a
	 * multi-threaded connection manager.
	 */
	private HttpClient httpClient;
	
	/**
	 * 发送GET请求并返回响应内容
	 * @param url 地址
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 */
	public String getHttpClient(String url) throws HttpException, IOException {
		// Checking and creating inside the lock means concurrent first calls build only one
		// client.
		synchronized (this) {
			if(httpClient==null){
				MultiThreadedHttpConnectionManager connectionManager=new MultiThreadedHttpConnectionManager();
				HttpConnectionManagerParams params=connectionManager.getParams();
				// Up to 150 connections per host, with 30,000 ms (30 s) connect and read timeouts.
				// The client is also set to ignore cookies.
				params.setDefaultMaxConnectionsPerHost(150);
				params.setConnectionTimeout(30000);
				params.setSoTimeout(30000);
				HttpClientParams clientParams = new HttpClientParams();  
				clientParams.setCookiePolicy("ignoreCookies");  
				httpClient=new HttpClient(clientParams,connectionManager);
			}
		}
		GetMethod getmethod=new GetMethod(url);
		httpClient.executeMethod(getmethod);
		String result=getmethod.getResponseBodyAsString();
		// executeMethod does not throw on error status codes, so the body is logged and returned
		// whatever the status.
		log.info("getHttpClient返回值："+result+"，返回状态码"+getmethod.getStatusCode());
		return result;
	}
	
}
