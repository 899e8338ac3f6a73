/*
 * Holds the current request, response and session in per-thread slots and offers static helpers
 * over them: login state read from the "rootTicket" session attribute, the login IP and whitelist
 * stored in the session, the STATICTICKETCOOKIE in cluster mode, and logout. SessionFilter sets
 * the slots at the start of each request and clears them at its end; SessionListener sets the
 * session slot when a session is destroyed. Every helper reads the slots, so it works only on a
 * thread where they were set. With no session bound, the IP and whitelist accessors and logout
 * dereference null.
 */
package com.garvalio.sso.client.filter;

import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.data.Constants;
import com.garvalio.sso.data.oauth.OAuthInfo;
import com.garvalio.sso.data.ticket.RootTicket;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weibo4j.Account;

public class SessionUtil {

	private final static Logger log = LoggerFactory.getLogger(SessionUtil.class);
	
	/**
	 * Servlet containers reuse pooled threads, so each slot must be reset once the request ends,
	 * or the next request on that thread would see stale objects.
	 */
	private final static  ThreadLocal<HttpSession> localSession = new ThreadLocal<HttpSession>();
	private final static  ThreadLocal<HttpServletResponse> localResponse = new ThreadLocal<HttpServletResponse>();
	private final static  ThreadLocal<HttpServletRequest> localRequest = new ThreadLocal<HttpServletRequest>();


	public static HttpSession getSession() {
		return localSession.get();
	}

	public static void setSession(HttpSession session) {
		localSession.set(session);
	}
	
	public static HttpServletResponse getResponse() {
		return localResponse.get();
	}

	public static void setResponse(HttpServletResponse response) {
		localResponse.set(response);
	}

    public static HttpServletRequest getRequest() {
        return localRequest.get();
    }

    public static void setRequest(HttpServletRequest request) {
        localRequest.set(request);
    }

	/**
	 * 判断用户是否登录.
	 * 
	 * @return boolean 返回true为已登录，false未登录
	 */
	public static boolean isAuthenticated() {
		// Returns false rather than throwing when no session is bound to this thread.
		final HttpSession session = getSession();
		if (session == null) {
			return false;
		}
		RootTicket rootTicket = (RootTicket) session.getAttribute("rootTicket");
		if (rootTicket != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取用户登录信息.
	 * 
	 **/
	public static RootTicket getLoginInfo() {
		final HttpSession session = getSession();
		if(session != null){
			RootTicket rootTicket = (RootTicket) session.getAttribute("rootTicket");
			return rootTicket;
		}
		return null;
	}
	
	/**
	 * 获取登陆用户名.
	 * 
	 **/
	public static String getLoginName() {
		// getLoginInfo returns null with no bound session or no rootTicket, so this getter and the
		// four after it throw NullPointerException unless isAuthenticated() is true.
		return getLoginInfo().getLoginName();
	}
	
	/**
	 * 获取登陆用户Id.
	 * 
	 **/
	public static String getLoginUserId() {
		return getLoginInfo().getUserId();
	}
	
	/**
	 * 获取登陆用户昵称.
	 * 
	 **/
	public static String getLoginUserName() {
		return getLoginInfo().getUserName();
	}
	
	/**
	 * 获取登陆应用编码.
	 * 
	 **/
	public static String getLoginAppCode() {
		return getLoginInfo().getAppCode();
	}
	
	/**
	 * 获取登陆应用名称.
	 * 
	 **/
	public static String getLoginAppName() {
		return getLoginInfo().getAppName();
	}
	
	/**
	 * 登陆 iP地址.
	 * 
	 **/
	public static void setLoginRemoteIp(String remoteIp) {
		getSession().setAttribute("remoteIp", remoteIp);
	}
	
	/**
	 * 获取登陆iP地址.
	 * 
	 **/
	public static String getLoginRemoteIp() {
        return (String) getSession().getAttribute("remoteIp");
    }
	
	/**
	 * 退出登陆，session失效.
	 * 
	 **/
	public static void logout() {
		HttpSession session = getSession();
		try {
			//weibo 注销
	        try {
                // Weibo sign-out runs in its own try so its failure still lets the session be
                // cleared.
                OAuthInfo oAuthInfo = (OAuthInfo)session.getAttribute("WEIBO_LOGIN_INFO");
                if(oAuthInfo != null){
                    Account am = new Account(oAuthInfo.getAccessToken());
                    am.endSession();
                }
            } catch (Exception e) {
                log.error("weibo session 注销异常！", e);
            }
		    
			// Attributes are removed one by one before invalidation, so their removal is visible
			// to session attribute listeners.
			Enumeration<String> atts = session.getAttributeNames();
			while(atts.hasMoreElements()){
				String name = atts.nextElement();
				session.removeAttribute(name);
			}
			if (SSOConfig.isCluster) {
				//清除cookie
				Cookie[] cookies = getRequest().getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						String name = cookie.getName();
						if ("STATICTICKETCOOKIE".equals(name)) {
							// Path "/" matches the path setCookieSession uses, and max age 0 tells
							// the browser to delete the cookie.
							cookie.setPath("/");
							cookie.setMaxAge(0);
							getResponse().addCookie(cookie);
							break;
						}
					}
				}
			}
			getSession().invalidate();
		} catch (Exception e) {
			// Any exception in the sequence is logged and swallowed, so logout never throws to its
			// caller.
			log.error("session invalidate() 异常！", e);
		}
	}
	
	/**
     * 登陆 staticTicketStr.
     * 
     **/
    public static void setCookieSession(String staticTicketStr) {
        // Outside cluster mode this method does nothing.
        if (SSOConfig.isCluster) {
            //如果集群，设置cookie
            boolean flag = true;
            Cookie[] cookies = getRequest().getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    String name = cookie.getName();
                    if ("STATICTICKETCOOKIE".equals(name)) {
                        // A null or empty ticket keeps the cookie's existing value and only renews
                        // its path and max age.
                        if (StringUtils.isNotEmpty(staticTicketStr)) {
                            cookie.setValue(staticTicketStr);
                        }
                        cookie.setPath("/");
                        cookie.setMaxAge(SSOConfig.clusterTime);
                        flag = false;
                        getResponse().addCookie(cookie);
                        break;
                    }
                }
            }
            // flag stays true when the request has no cookies or none named STATICTICKETCOOKIE, so
            // a new cookie is created.
            if (flag) {
                Cookie cookie = new Cookie("STATICTICKETCOOKIE", staticTicketStr);
                cookie.setPath("/");
                cookie.setMaxAge(SSOConfig.clusterTime);
                getResponse().addCookie(cookie);
            }
        }
    }

    public static void setWhiteUrls(List<String> whiteUrls) {
        final HttpSession session = getSession();
        session.setAttribute(Constants.WHITE_URLS,whiteUrls);
    }

    public static List<String> getWhiteUrls(){
        final HttpSession session = getSession();
        return (List<String>)session.getAttribute(Constants.WHITE_URLS);
    }
}
