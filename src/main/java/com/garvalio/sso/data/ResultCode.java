/*
 * Defines the four-digit string result codes of the single sign-on flow, from 0001 for success
 * through 0012 for a random-number mismatch. Each value keeps its leading zeros, so compare codes
 * as strings.
 */
package com.garvalio.sso.data;

public class ResultCode {
	
	public static final String SSO_OK="0001";								//成功
	public static final String SSO_ERROR="0002";							//其他错误
	public static final String SSO_USER_PWD_ERROR="0003";					//密码错误
	public static final String SSO_TICKET_INVALID="0004";					//ticket过期
	public static final String SSO_ROOT_TICKET_INVALID="0005";				//root_ticket过期
	public static final String SSO_USER_NOT_LOGIN="0006";					//用户未登录
	public static final String SSO_TICKET_DECRYPT_ERROR="0007";				//ticket解密错误
	public static final String SSO_TICKET_ENCODE_ERROR="0008";				//ticket加密/生成错误
	public static final String SSO_USER_NO_AUTHORITY="0009";				//用户无子系统权限
	public static final String SSO_USER_NO_EXIST="0010";					//用户不存在
	public static final String SSO_DECRYPT_ERROR="0011";					//加密解密错误
	public static final String SSO_RANDOM_ERROR="0012";						//随机数不相同
}
