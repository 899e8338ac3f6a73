/*
 * Bean that a decrypted server reply is parsed into. SSOControllerTest compares getResultCode with
 * strings such as 0001 for success and 0009 for a refused role, and the nested RootTicket carries
 * the user.
 */
package com.garvalio.sso.data.ticket;

import java.io.Serializable;
import java.util.Date;

/**
 * SSO服务器返回的票据，以加密后的JSON传输
 */
public class Ticket implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resultCode;		//结果编码，见ResultCode
	private RootTicket rootTicket;	//根票据
	private String ssoAppTicket;	//单点登录到其他应用的票据
	private Date createTime;		//创建时间

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public RootTicket getRootTicket() {
		return rootTicket;
	}

	public void setRootTicket(RootTicket rootTicket) {
		this.rootTicket = rootTicket;
	}

	public String getSsoAppTicket() {
		return ssoAppTicket;
	}

	public void setSsoAppTicket(String ssoAppTicket) {
		this.ssoAppTicket = ssoAppTicket;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
