/*
 * Encoding helpers for requests: an MD5 digest as hex, Base64 of UTF-8 text, and HashEncrypt.
 * HashEncrypt seals content plus the game configuration with AES-GCM under a key derived from
 * SDKConfig.APIKey. None of them keeps state between calls.
 */
package com.quadanor.sdk.Class;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JDEncrypt {

	/**
	 * MD5摘要，大寫十六進制
	 */
	public static String MD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// BigInteger(1, …) reads the digest as unsigned and %032X pads leading zeros, so the
		// result is always 32 uppercase hex digits.
		return String.format("%032X", new BigInteger(1, digest));
	}

	public static String Base64EnCoding(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * 請求內容加上遊戲資訊(SDKConfig.getConfig)，以APIKey的SHA-256為AES-GCM密鑰加密：
	 * Base64(12位元組IV + 密文)
	 */
	public String HashEncrypt(String content) {
		try {
			byte[] iv = new byte[12];
			// A fresh IV per call, so equal content seals differently each time; a receiver reads
			// the first 12 bytes as the IV.
			new SecureRandom().nextBytes(iv);
			// SHA-256 gives 32 bytes, so the cipher runs as AES-256.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(SDKConfig.APIKey.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			// GCM appends its 128-bit tag, so a 20-byte plaintext yields 12 + 20 + 16 = 48 bytes,
			// which is 64 Base64 characters.
			byte[] sealed = cipher.doFinal((content + "&" + SDKConfig.getConfig()).getBytes(StandardCharsets.UTF_8));
			byte[] hash = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, hash, 0, iv.length);
			System.arraycopy(sealed, 0, hash, iv.length, sealed.length);
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
