/*
 * Encrypts and decrypts text with AES, keyed by the SHA-256 digest of a secret string, and carries
 * ciphertext as lowercase hex. aesEncrypt throws on a cipher failure, whereas aesDecrypt returns
 * null for a null input, malformed hex or a padding failure, so callers must check its result.
 */
package com.garvalio.sso.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密，密钥由共享密钥sso.secret的SHA-256摘要得到。
 * 密文为十六进制字符串，可以原样放在URL和cookie中。
 */
public class EncryptUtil {
	/**
	 * With ECB and PKCS5 padding, a given text and secret always give the same hex. Output is
	 * whole 16-byte blocks, so a 20-byte text becomes 32 bytes, or 64 hex digits.
	 */
	private static final String AES = "AES/ECB/PKCS5Padding";

	public static String aesEncrypt(String content, String secret) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secret).doFinal(content.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(encrypted);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES加密失败", e);
		}
	}

	/**
	 * @return 明文，无法解密时返回null
	 */
	public static String aesDecrypt(String content, String secret) {
		if (content == null) {
			return null;
		}
		try {
			// parseHex throws IllegalArgumentException on an odd length or a non-hex character,
			// and the catch below turns that into null.
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, secret).doFinal(HexFormat.of().parseHex(content));
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String secret) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the secret's length.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(AES);
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
