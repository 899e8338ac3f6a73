/*
 * Holds the SSO client and WeChat settings as public static fields, each read from ConfigHelper
 * once when the class is first initialized, with defaults applied to the cluster flag, cluster
 * time and redirect URLs.
 */
package com.garvalio.sso.client.config;

import com.garvalio.framework.configure.ConfigHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * SSO客户端配置文件对应Java类
 *
 */
public class SSOConfig {
    public static String appCode = ConfigHelper.getConfig("sso.appCode");
    public static String secret = ConfigHelper.getConfig("sso.secret");
    public static String baseUrl = ConfigHelper.getConfig("sso.baseUrl");
    public static String loginUrl = ConfigHelper.getConfig("sso.loginUrl");
    /**
     * Any value other than a case-insensitive "true" yields false, and so does a missing key.
     */
    public static boolean isCluster = Boolean.valueOf(StringUtils.isEmpty(ConfigHelper.getConfig("sso.cluster")) ? "false" : ConfigHelper.getConfig("sso.cluster"));
    /**
     * Defaults to 1800 when unset; a non-numeric value throws during class initialization, which
     * leaves SSOConfig unusable.
     */
    public static int clusterTime = Integer.parseInt(StringUtils.isEmpty(ConfigHelper.getConfig("sso.clusterTime")) ? "1800" : ConfigHelper.getConfig("sso.clusterTime"));
    /**
     * Empty rather than null, so the controller's context-path concatenation yields just the
     * context path instead of appending "null".
     */
    public static String qqRedirectUrl = StringUtils.isEmpty(ConfigHelper.getConfig("sso.qqRedirectUrl")) ? "" : ConfigHelper.getConfig("sso.qqRedirectUrl");
    public static String weiboRedirectUrl = StringUtils.isEmpty(ConfigHelper.getConfig("sso.weiboRedirectUrl")) ? "" : ConfigHelper.getConfig("sso.weiboRedirectUrl");
    public static String weixinRedirectUrl = StringUtils.isEmpty(ConfigHelper.getConfig("sso.weixinRedirectUrl")) ? "" : ConfigHelper.getConfig("sso.weixinRedirectUrl");
    public static String weixinAppId = ConfigHelper.getConfig("weixin.appId");
    public static String weixinAppSecret = ConfigHelper.getConfig("weixin.appSecret");
    public static String connectUrl = ConfigHelper.getConfig("weixin.connectUrl");
    public static String tokenUrl = ConfigHelper.getConfig("weixin.tokenUrl");

}
