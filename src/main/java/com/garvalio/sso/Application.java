/*
 * Boots the Spring Boot application with component scanning over every package under com.garvalio.
 * It registers SessionFilter on all paths, minus a white list, and registers SessionListener with
 * the servlet container, so the filter checks each request while the listener receives the
 * container's session events.
 */
package com.garvalio.sso;

import com.garvalio.sso.client.config.SSOConfig;
import com.garvalio.sso.client.filter.SessionFilter;
import com.garvalio.sso.client.listener.SessionListener;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * 启动类：SSO客户端嵌入的Spring Boot web应用，端口8080
 */
@SpringBootApplication(scanBasePackages = "com.garvalio")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean
    public FilterRegistrationBean<SessionFilter> sessionFilter() {
        FilterRegistrationBean<SessionFilter> registration = new FilterRegistrationBean<>(new SessionFilter());
        // The white list is a single comma-separated init parameter. It is built from
        // SSOConfig.loginUrl when this bean is created, so a later change to that field does not
        // reach the filter.
        registration.addUrlPatterns("/*");
        // SSO客户端接口和登录页面不登录即可访问
        registration.addInitParameter("whiteUrls", "/sso/client/**, " + SSOConfig.loginUrl);
        return registration;
    }

    @Bean
    public ServletListenerRegistrationBean<SessionListener> sessionListener() {
        return new ServletListenerRegistrationBean<>(new SessionListener());
    }
}
