package com.obbemex.easymoney;

/**
 * Licence code cipher: the same seed and text always give the same hex text.
 */
public class Crypto {

	public static String encrypt(String seed, String cleartext) throws Exception {
		return SimpleCrypto.encrypt(seed, cleartext);
	}
}
