/*
 * Exposes the SSO client as HTTP endpoints under /sso/client. Password endpoints unpack a JSON
 * body and delegate to SSOClient. QQ, Weibo and WeChat logins each use a pair of endpoints: one
 * redirects the browser to the provider, and a callback exchanges the returned code or token,
 * registers the user through SSOClient and feeds the resulting ticket to analysTicket. The
 * callback then stores an OAuthInfo in the session and, on SSO_OK, passes it to an optional
 * Login3OAuth bean. Request, response and session come from SessionUtil rather than from handler
 * parameters.
 */
package com.garvalio.sso.client.controller;

import com.garvalio.framework.container.AppContainer;
import com.garvalio.framework.exception.BusinessException;
import com.garvalio.framework.util.JsonUtils;
import com.garvalio.sso.client.SSOClient;
import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.client.filter.SessionUtil;
import com.garvalio.sso.client.service.Login3OAuth;
import com.garvalio.sso.data.ResultCode;
import com.garvalio.sso.data.oauth.OAuthInfo;
import com.garvalio.sso.data.rsa.RSAKey;
import com.qq.connect.QQConnectException;
import com.qq.connect.api.OpenID;
import com.qq.connect.javabeans.AccessToken;
import com.qq.connect.oauth.Oauth;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import weibo4j.model.WeiboException;

@RestController("SSOClientController")
@RequestMapping("/sso/client")
public class SSOController {
    public static final Logger log = LoggerFactory.getLogger(SSOController.class);

    /**
     * Resolved once, when the controller is constructed, so an SSOClient bean must already be
     * obtainable from AppContainer at that point.
     */
    private SSOClient ssoClient = AppContainer.getBean(SSOClient.class);

    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public String login(@RequestBody Map<String, Object> params) {
        String loginName = (String) params.get("loginName");
        String appCode = (String) params.get("appCode");
        String password = (String) params.get("password");
        // encryptType defaults to "0" when absent. Each value is cast to String, so a JSON number
        // in any of these fields fails with ClassCastException, while a missing field is passed on
        // as null.
        String encryptType = "0";
        if (params.get("encryptType") != null) {
            encryptType = (String) params.get("encryptType");
        }
        String random = (String) params.get("random");
        return ssoClient.login(loginName, password, appCode, encryptType, random);
    }

    @RequestMapping(value = "/rsakey", method = RequestMethod.GET)
    public RSAKey getRSAPublicKey(@RequestParam String loginName) {
        return ssoClient.getRSAPublicKey(loginName);
    }

    @RequestMapping(value = "/logout", method = RequestMethod.GET)
    public String logout() {
        return ssoClient.logout();
    }

    @RequestMapping(value = "/isLogined", method = RequestMethod.GET)
    public boolean isLogined() {
        // Answered from the session alone, without a call to SSOClient.
        return SessionUtil.isAuthenticated();
    }

    @RequestMapping(value = "/online/num", method = RequestMethod.GET)
    public int onlineNum(@RequestParam String appCode, @RequestParam String loginSource) {
        return ssoClient.onlineNum(appCode, loginSource);
    }

    @RequestMapping(value = "/qqLogin", method = RequestMethod.GET)
    public void qqLogin() throws IOException {
        // The content type is set before redirecting; if the QQ SDK throws while building the
        // authorize URL, the trace is printed and no redirect is sent.
        SessionUtil.getResponse().setContentType("text/html;charset=utf-8");
        try {
            SessionUtil.getResponse().sendRedirect(new Oauth().getAuthorizeURL(SessionUtil.getRequest()));
        }
        catch (QQConnectException e) {
            e.printStackTrace();
        }
    }

    @RequestMapping(value = "/afterQQLogin", method = RequestMethod.GET)
    public void afterQQLogin() throws IOException {
        try {
            HttpServletRequest request = SessionUtil.getRequest();
            HttpServletResponse response = SessionUtil.getResponse();
            AccessToken accessTokenObj = new Oauth().getAccessTokenByRequest(request);
            log.info("返回值：expireIn=" + accessTokenObj.getExpireIn());
            String accessToken = null, openID = null;
            long tokenExpireIn = 0L;
            // An empty access token is treated as refused or cancelled authorization and sends the
            // browser back to the configured login page.
            if (accessTokenObj.getAccessToken().equals("")) {
                log.info("QQ返回登录失败或用户取消了登录授权");
                response.sendRedirect(request.getContextPath() + SSOConfig.loginUrl);
            }
            else {
                accessToken = accessTokenObj.getAccessToken();
                tokenExpireIn = accessTokenObj.getExpireIn();
                OpenID openIDObj = new OpenID(accessToken);
                openID = openIDObj.getUserOpenID();

                OAuthInfo oAuthInfo = new OAuthInfo();
                oAuthInfo.setAccessToken(accessToken);
                oAuthInfo.setExpirein(tokenExpireIn);
                oAuthInfo.setRefreshToken(accessTokenObj.getRefreshToken());
                oAuthInfo.setOpenId(openID);

                String ticketStr = ssoClient.saveQQUser(accessToken, openID, SSOConfig.appCode);
                // analysTicket receives the ticket from saveQQUser with null as its second
                // argument, and its result code decides whether Login3OAuth is told about the
                // user.
                String resultCode = ssoClient.analysTicket(ticketStr, null);
                // Stored whatever the result code; Login3OAuth then receives
                // SessionUtil.getLoginInfo as it stands after analysTicket has run.
                SessionUtil.getSession().setAttribute("QQ_LOGIN_INFO", oAuthInfo);
                if (ResultCode.SSO_OK.equals(resultCode)) {
                    Login3OAuth login3oAuth = this.getLogin3OAuthInstance();
                    if (login3oAuth != null) {
                        login3oAuth.saveQQUser(oAuthInfo, SessionUtil.getLoginInfo());
                    }
                }
                // The redirect to the QQ landing URL happens even when the result code is not
                // SSO_OK.
                response.sendRedirect(request.getContextPath() + SSOConfig.qqRedirectUrl);
            }
        }
        catch (QQConnectException e) {
            log.error("连接QQ服务失败", e);
            // SDK failures are logged and rethrown as BusinessException, leaving the response
            // without a redirect.
            throw new BusinessException("连接QQ服务失败", e);
        }
    }

    @RequestMapping(value = "/weiboLogin", method = RequestMethod.GET)
    public void weiboLogin() throws IOException, WeiboException {
        weibo4j.Oauth oauth = new weibo4j.Oauth();
        SessionUtil.getResponse().setContentType("text/html;charset=utf-8");
        // authorize("code") asks Weibo for an authorization code, which afterWeiboLogin reads from
        // the code request parameter.
        SessionUtil.getResponse().sendRedirect(oauth.authorize("code"));
    }

    @RequestMapping(value = "/afterWeiboLogin", method = RequestMethod.GET)
    public void afterWeiboLogin() throws IOException {
        weibo4j.Oauth oauth = new weibo4j.Oauth();
        HttpServletRequest request = SessionUtil.getRequest();
        HttpServletResponse response = SessionUtil.getResponse();
        String code = request.getParameter("code");
        try {
            weibo4j.http.AccessToken accessToken = oauth.getAccessTokenByCode(code);
            log.info("返回值：uid=" + accessToken.getUid());
            OAuthInfo oAuthInfo = new OAuthInfo();
            oAuthInfo.setAccessToken(accessToken.getAccessToken());
            oAuthInfo.setExpirein(Long.valueOf(accessToken.getExpireIn()));
            oAuthInfo.setRefreshToken(accessToken.getRefreshToken());
            oAuthInfo.setOpenId(accessToken.getUid());

            // Same ticket flow as the QQ callback, with the Weibo uid used as the open id.
            String ticketStr = ssoClient.saveWeiboUser(accessToken.getAccessToken(), accessToken.getUid(), SSOConfig.appCode);
            String resultCode = ssoClient.analysTicket(ticketStr, null);
            SessionUtil.getSession().setAttribute("WEIBO_LOGIN_INFO", oAuthInfo);
            if (ResultCode.SSO_OK.equals(resultCode)) {
                Login3OAuth login3oAuth = this.getLogin3OAuthInstance();
                if (login3oAuth != null) {
                    login3oAuth.saveWeiboUser(oAuthInfo, SessionUtil.getLoginInfo());
                }
            }
            response.sendRedirect(request.getContextPath() + SSOConfig.weiboRedirectUrl);
        }
        catch (WeiboException e) {
            // A 401 from Weibo is logged at info level and any other status at error level; both
            // cases are rethrown as BusinessException.
            if (HttpServletResponse.SC_UNAUTHORIZED == e.getStatusCode()) {
                log.info("Unable to get the access token.没有权限");
            }
            else {
                log.error(e.getStatusCode() + ":获取微博accessToken失败", e);
            }
            throw new BusinessException("连接微博服务失败", e);
        }
    }

    /**
     * Looks up the optional Login3OAuth bean on every call rather than caching it. When the
     * container has no such bean, it logs and returns null so callers skip the hook.
     */
    private Login3OAuth getLogin3OAuthInstance() {
        try {
            return AppContainer.getBean(Login3OAuth.class);
        }
        catch (NoSuchBeanDefinitionException e) {
            log.error("没有找到Login3OAuth的实例");
            return null;
        }
    }

    @RequestMapping(value = "/weixinLogin", method = RequestMethod.GET)
    public void weixinLogin() throws IOException, WeiboException {
        HttpServletRequest request = SessionUtil.getRequest();
        StringBuffer reqUrl = request.getRequestURL();
        // 去掉请求路径，只保留协议、主机和上下文路径
        String tempContextUrl = reqUrl.delete(reqUrl.length() - request.getRequestURI().length(), reqUrl.length()).append(request.getContextPath()).toString();

        String redirectUrl = tempContextUrl + "/sso/client/afterWeixinLogin";// 回调函数
        //获取二维码接口
        String url = SSOConfig.connectUrl + "?appid=" + SSOConfig.weixinAppId + "&redirect_uri=" + redirectUrl + "&response_type=code&scope=snsapi_login&state=STATE#wechat_redirect";

        // The browser goes to the WeChat connect URL built above, which carries the app id, the
        // afterWeixinLogin callback under the derived base, and scope snsapi_login.
        SessionUtil.getResponse().setContentType("text/html;charset=utf-8");
        SessionUtil.getResponse().sendRedirect(url);
    }

    @RequestMapping(value = "/afterWeixinLogin", method = RequestMethod.GET)
    public void afterWeixinLogin() throws IOException {
        HttpServletRequest request = SessionUtil.getRequest();
        HttpServletResponse response = SessionUtil.getResponse();
        String code = request.getParameter("code");
        // A missing code means the user did not authorize; this branch only logs and sends no
        // redirect.
        if (StringUtils.isEmpty(code)) {
            log.info("用户没有授权");
        }
        else {
            // The code is exchanged for tokens through SSOClient.getHttpClient, with the app id
            // and app secret placed in the query string.
            String url = SSOConfig.tokenUrl + "?appid=" + SSOConfig.weixinAppId + "&secret=" + SSOConfig.weixinAppSecret + "&code=" + code + "&grant_type=authorization_code";
            String result = null;
            try {
                result = ssoClient.getHttpClient(url);
            }
            catch (Exception e) {
                log.info("连接微信服务失败", e);
                throw new BusinessException("连接微博服务失败", e);
            }
            // An empty token response falls through with nothing written or redirected.
            if (StringUtils.isNotEmpty(result)) {
                Map<String, Object> retMap = JsonUtils.toObject(result, Map.class);

                if (retMap.get("unionid") != null) {//有这个字段为true
                    OAuthInfo oAuthInfo = new OAuthInfo();
                    oAuthInfo.setAccessToken((String) retMap.get("access_token"));
                    // expires_in goes through String.valueOf so any numeric type in the parsed map
                    // works: 7200 becomes "7200" and then 7200L. A missing key yields "null" and a
                    // NumberFormatException.
                    oAuthInfo.setExpirein(Long.valueOf(String.valueOf(retMap.get("expires_in"))));
                    oAuthInfo.setRefreshToken((String) retMap.get("refresh_token"));
                    oAuthInfo.setOpenId((String) retMap.get("openid"));
                    oAuthInfo.setUnionid((String) retMap.get("unionid"));

                    String ticketStr = ssoClient.saveWeixinUser((String) retMap.get("access_token"), (String) retMap.get("openid"), SSOConfig.appCode);
                    String resultCode = ssoClient.analysTicket(ticketStr, null);
                    // Stored under weixin_LOGIN_INFO, whose prefix casing differs from the QQ and
                    // Weibo keys, so readers must use this exact key.
                    SessionUtil.getSession().setAttribute("weixin_LOGIN_INFO", oAuthInfo);
                    if (ResultCode.SSO_OK.equals(resultCode)) {
                        Login3OAuth login3oAuth = this.getLogin3OAuthInstance();
                        if (login3oAuth != null) {
                            login3oAuth.saveWeixinUser(oAuthInfo, SessionUtil.getLoginInfo());
                        }
                    }

                    response.sendRedirect(request.getContextPath() + SSOConfig.weixinRedirectUrl);
                }
                else {
                    //微信返回登录失败或者用户取消了登录
                    log.info("微信返回登录失败或用户取消了登录授权");
                    // A response without unionid counts as a failure and returns the browser to
                    // the login page.
                    response.sendRedirect(request.getContextPath() + SSOConfig.loginUrl);
                }
            }

        }
    }

    @RequestMapping(value = "/authDefaultRole", method = RequestMethod.POST)
    public String authDefaultRole(@RequestBody Map<String, Object> params) {
        String loginName = (String) params.get("loginName");
        String appCode = (String) params.get("appCode");
        String password = (String) params.get("password");
        String encryptType = "0";
        if (params.get("encryptType") != null) {
            encryptType = (String) params.get("encryptType");
        }
        String random = (String) params.get("random");
        // Parses the body exactly as login does and delegates to SSOClient.authDefaultRole.
        return ssoClient.authDefaultRole(loginName, password, appCode, encryptType, random);
    }

    @RequestMapping(value = "/authRoles", method = RequestMethod.POST)
    public String authRoles(@RequestBody Map<String, Object> params) {
        String loginName = (String) params.get("loginName");
        String appCode = (String) params.get("appCode");
        String password = (String) params.get("password");
        String encryptType = "0";
        if (params.get("encryptType") != null) {
            encryptType = (String) params.get("encryptType");
        }
        String random = (String) params.get("random");
        // roleIds must be a JSON array of strings: a missing key gives a NullPointerException, and
        // a non-string element makes toArray throw an ArrayStoreException.
        String[] roleIds = ((List<String>) params.get("roleIds")).toArray(new String[0]);
        return ssoClient.authRoles(loginName, password, roleIds, appCode, encryptType, random);
    }

}
