/*
 * Plain bean for the two parts of a public key; SSOControllerTest expects exponent 10001 and a
 * modulus longer than 200 characters.
 */
package com.garvalio.sso.data.rsa;

/**
 * SSO服务器的RSA公钥，模数和指数均为十六进制字符串
 */
public class RSAKey {
	private String modulus;
	private String exponent;

	public String getModulus() {
		return modulus;
	}

	public void setModulus(String modulus) {
		this.modulus = modulus;
	}

	public String getExponent() {
		return exponent;
	}

	public void setExponent(String exponent) {
		this.exponent = exponent;
	}
}
