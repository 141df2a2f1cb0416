package com.obbemex.easymoney;

/**
 * Cipher of the V2 backup file: one hex line per record, under the app's own fixed key.
 */
public class CEncrypt {

	private static final String KEY = "EasyMoneyBackupV2";

	public static String encrypt(String text) throws Exception {
		return SimpleCrypto.encrypt(KEY, text);
	}

	public static String decrypt(String text) throws Exception {
		return SimpleCrypto.decrypt(KEY, text);
	}
}
