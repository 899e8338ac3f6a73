/*
 * Logs every public method execution on SSOClient through two advices that share one pointcut. The
 * around advice records the call, its arguments, a shortened return value and the elapsed time
 * once the call returns. The after-throwing advice logs the failure together with the exception.
 * Both render arguments through formatArgs, which hides sensitive values.
 */
package com.garvalio.sso.client.aop;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Order(1)
@Component
public class SSOClientLog {
    public static final Logger log = LoggerFactory.getLogger(SSOClientLog.class);

    @Pointcut(value = "execution (public * com.garvalio.sso.client.SSOClient.*(..))")
    public void anyMethod() {
    }

    @Around("anyMethod()")
    public Object aroundMethod(ProceedingJoinPoint point) throws Throwable {
        String className = point.getSignature().getDeclaringTypeName();
        String method = point.getSignature().getName();
        String args = formatArgs(point);
        long startTime = System.currentTimeMillis();
        // If proceed throws, nothing below runs, so a failed call gets no timing line and
        // afterThrowing logs it instead.
        Object obj = point.proceed();
        long endTime = System.currentTimeMillis();
        long useTime = endTime - startTime;
        String objStr = "";
        if (obj != null) {
            objStr = obj.toString();
            // Caps the logged return text at 1000 characters, so a 2500-character toString logs
            // only its first 1000.
            if (objStr.length() > 1000) {
                objStr = objStr.substring(0, 1000);
            }
        }
        log.info("调用" + className + "的方法为：" + method + ",参数为：" + args + ",返回值为：" + objStr + ",执行时间为：" + useTime + "ms");
        return obj;
    }

    @AfterThrowing(pointcut = "anyMethod()", throwing = "e")
    public void afterThrowing(JoinPoint point, Exception e) {
        String className = point.getSignature().getDeclaringType().getSimpleName();
        String method = point.getSignature().getName();
        String args = formatArgs(point);
        String detail = "未知异常，调用" + className + "的方法为：" + method + ",参数为：" + args + "，如不知道原因，请用sdk与SSO接口工具测试接口是否正常";
        log.error("==========" + detail, e);
    }

    private static String formatArgs(JoinPoint point) {
        Object[] args = point.getArgs();
        if (args == null) {
            return "null";
        }
        // Masking depends on parameter names. When names are unavailable, every non-null argument
        // is masked: login("bob", "x") shows [bob, ******] with names but [******, ******] without
        // them.
        String[] names = point.getSignature() instanceof CodeSignature ? ((CodeSignature) point.getSignature()).getParameterNames() : null;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            String name = (names != null && i < names.length && names[i] != null) ? names[i].toLowerCase() : null;
            boolean masked = name == null || name.contains("password") || name.contains("secret");
            shown[i] = masked && args[i] != null ? "******" : args[i];
        }
        return Arrays.toString(shown);
    }
}
