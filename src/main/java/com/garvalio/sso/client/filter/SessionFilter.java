/*
 * Guards every request behind single sign-on: a request passes when its session already holds a
 * login ticket, when its URI matches the whitelist, when the "ticket" parameter validates, or, in
 * cluster mode, when the STATICTICKETCOOKIE value validates. init turns the "whiteUrls" init
 * parameter into context-prefixed patterns once. doFilter binds the session, request and response
 * into SessionUtil's thread-locals before any check, because isAuthenticated, setLoginRemoteIp and
 * setCookieSession read them from there. Rejected requests get a 401 or a redirect to the login
 * page.
 */
package com.garvalio.sso.client.filter;

import com.garvalio.sso.client.SSOClient;
import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.data.ResultCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * login filter.
 */
public class SessionFilter implements Filter {

    public static final Logger log = LoggerFactory.getLogger(SessionFilter.class);

    /**
     * filterConfig.
     */
    private FilterConfig config;

    /**
     * 匹配参数的空格，分号，逗号，换行，正则表达式.
     */
    private final String URL_SPLIT_PATTERN = "[, ;\r\n]";

    /**
     * 路径匹配工具.
     */
    private PathMatcher pathMatcher = new AntPathMatcher();


    /**
     * ssoClient处理单点登录.
     */
    private SSOClient ssoClient = new SSOClient();

    /**
     * 放行路径.
     */
    private List<String> whiteUrls;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.config = filterConfig;
        String whiteUrlsStr = config.getInitParameter("whiteUrls");

        //web项目的部署名
        String contextPath = config.getServletContext().getContextPath();

        // 从配置文件中获取配置的白名单URL
        if (StringUtils.isNotEmpty(whiteUrlsStr)) {
            String[] urlArray = whiteUrlsStr.split(URL_SPLIT_PATTERN);
            whiteUrls = new ArrayList<>();
            for (String url : urlArray) {
                url = url.trim();
                if (url.length() != 0) {
                    // The context path is prefixed because isWhiteUrls matches against
                    // getRequestURI, which includes it.
                    whiteUrls.add(contextPath + url);
                }
            }
        }
    }


    /**
     * 判断请求的资源是否为白名单资源.
     *
     * @return true为白名单资源，false则不是
     */
    private boolean isWhiteUrls(HttpServletRequest request) {
        // whiteUrls stays null when the init parameter is missing or empty, and then no URL is
        // whitelisted.
        if (whiteUrls != null) {
            String currentURL = request.getRequestURI();
            for (String whiteUrl : whiteUrls) {
                if (pathMatcher.match(whiteUrl, currentURL)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // getSession() with no argument creates a session when none exists, so the later
        // session-based calls always have one.
        HttpSession session = httpRequest.getSession();
        // The thread-local values bind this request to the worker thread so SessionUtil can reach
        // them with no arguments; they are cleared when the request leaves this filter.
        SessionUtil.setSession(session);
        SessionUtil.setResponse(httpResponse);
        SessionUtil.setRequest(httpRequest);
        // The whitelist goes into a session attribute rather than a thread-local, so
        // SessionUtil.getWhiteUrls can still read it after the finally block clears the
        // thread-locals.
        SessionUtil.setWhiteUrls(whiteUrls);
        try {
            String ticketStr = httpRequest.getParameter("ticket");
            String appCode = httpRequest.getParameter("tAppCode");

            if (SessionUtil.isAuthenticated()) {
                // With a null value, cluster mode re-sends any existing STATICTICKETCOOKIE with a
                // fresh max age, keeping a logged-in browser's cookie alive.
                SessionUtil.setCookieSession(null);
                chain.doFilter(httpRequest, httpResponse);
                return;
            } else {
                if (isWhiteUrls(httpRequest)) { //拦截白名单，给白名单一个session
                    //直接让白名单登陆
                    SessionUtil.setLoginRemoteIp(getRemoteIp(httpRequest));
                    // The result is ignored: a whitelisted request continues whether or not the
                    // ticket validates.
                    loginByTicket(ticketStr, appCode, false);
                    //ticket登陆失败也直接放行
                    chain.doFilter(httpRequest, httpResponse);
                    return;
                } else {//非白名单进一步校验
                    SessionUtil.setLoginRemoteIp(getRemoteIp(httpRequest));
                    // The ticket comes from the "ticket" parameter and the application code from
                    // "tAppCode".
                    if (loginByTicket(ticketStr, appCode, false)) {
                        //ticket登陆
                        chain.doFilter(httpRequest, httpResponse);
                        return;
                    } else {
                        if (SSOConfig.isCluster) {
                            //cookie登录
                            Cookie[] cookies = httpRequest.getCookies();
                            if (cookies != null) {
                                for (Cookie cookie : cookies) {
                                    String name = cookie.getName();
                                    // In loginByTicket, the true flag only changes the log line;
                                    // validation is the same as for the parameter ticket.
                                    if ("STATICTICKETCOOKIE".equals(name)) {
                                        //检验cookieTicket 票据 登陆
                                        if (loginByTicket(cookie.getValue(), appCode, true)) {
                                            //ticket登陆
                                            chain.doFilter(httpRequest, httpResponse);
                                            return;
                                        }
                                        // Only the first cookie with this name is tried; a failed
                                        // check stops the scan and falls through to rejection.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //登陆失败，弹出登陆页面进行验证登陆

            if (StringUtils.isNotBlank(httpRequest.getHeader("x-requested-with"))) {
                // Any non-blank X-Requested-With header gets a bare 401 with no redirect.
                httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                String contextPath = httpRequest.getContextPath();
                // E.g. context "/app" and loginUrl "/login.html" redirect to "/app/login.html".
                httpResponse.sendRedirect(contextPath + SSOConfig.loginUrl);
            }
        } finally {
            SessionUtil.setSession(null);
            SessionUtil.setResponse(null);
            SessionUtil.setRequest(null);
        }
    }

    @Override
    public void destroy() {

    }

    private String getRemoteIp(HttpServletRequest request) {
        String remoteAddr = request.getRemoteAddr();
        String forwarded = request.getHeader("X-Forwarded-For");
        String realIp = request.getHeader("X-Real-IP");
        // X-Forwarded-For and X-Real-IP are only logged; the value returned and stored as the
        // login IP is the container's remote address.
        log.info("remoteAddr:" + remoteAddr + ",forwarded:" + forwarded + ",realIp:" + realIp);
        return remoteAddr;
    }

    /**
     * 根据ticket验证登陆.
     *
     * @return boolean
     */
    private boolean loginByTicket(String ticketStr, String appCode, boolean isCluster) throws UnsupportedEncodingException {
        // A null or empty ticket returns false without calling the SSO client.
        if (StringUtils.isNotEmpty(ticketStr)) {
            log.info("单点登录的应用编码是：" + appCode + ",cookie票据：" + isCluster);
            //解码
            ticketStr = URLDecoder.decode(ticketStr, "utf-8");
            String resultCode = ssoClient.analysTicket(ticketStr, appCode);
            // Only ResultCode.SSO_OK counts as success; any other code is logged as a warning and
            // yields false.
            if (ResultCode.SSO_OK.equals(resultCode)) {
                return true;
            }
            log.warn(resultCode + ":票据验证异常，单点登录失败！");
        }
        return false;
    }
}
