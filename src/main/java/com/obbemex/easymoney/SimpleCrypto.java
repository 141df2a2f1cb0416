package com.obbemex.easymoney;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's one cipher: AES with a 128-bit key taken from the SHA-256 of the seed, ECB mode so the
 * same seed and text always give the same result, UTF-8 text and lower-case hex cipher text.
 * Crypto and CEncrypt hand on to it; V1 backups call it directly with the seed "EasyMoney".
 */
public class SimpleCrypto {

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] result = getCipher(seed, Cipher.ENCRYPT_MODE).doFinal(cleartext.getBytes("UTF-8"));
		return toHex(result);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] result = getCipher(seed, Cipher.DECRYPT_MODE).doFinal(toByte(encrypted));
		return new String(result, "UTF-8");
	}

	private static Cipher getCipher(String seed, int mode) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		byte[] key = new byte[16];
		System.arraycopy(digest, 0, key, 0, key.length);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	// "0a1b" gives { 0x0a, 0x1b }; an odd length or a non-hex digit throws.
	private static byte[] toByte(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd hex length");
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			result.append(String.format("%02x", buf[i] & 0xff));
		}
		return result.toString();
	}
}
