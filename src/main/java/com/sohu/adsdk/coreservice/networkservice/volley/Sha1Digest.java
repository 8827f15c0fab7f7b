/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and turns the digest into hex by table lookup,
 * returning null if SHA-1 or UTF-8 is unavailable.
 */
package com.sohu.adsdk.coreservice.networkservice.volley;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 计算字符串的SHA-1摘要，以大写十六进制字符串返回
 */
class Sha1Digest {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	private static String toHexString(byte[] bytes) {
		// Each byte gives two characters, so a 20-byte SHA-1 digest becomes 40 characters.
		char[] hexChars = new char[bytes.length * 2];
	    for (int i = 0; i < bytes.length; i++) {
	      // Masking turns Java's signed bytes into 0 to 255, so byte -1 becomes 255, which maps to
	      // "FF", and 0x3C splits into 3 and C to give "3C".
	      int value = bytes[i] & 0xFF;
	      hexChars[(i * 2 + 0)] = HEX_DIGITS[(value >>> 4)];
	      hexChars[(i * 2 + 1)] = HEX_DIGITS[(value & 0xF)];
	    }
	    return new String(hexChars);
	}

	public static String sha1Hex(String msgString) {
		String sha1HexString = null;
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest
					.getInstance("SHA-1");
			// A null input throws NullPointerException here, which the catch blocks do not handle.
			byte[] bytes = msgString.getBytes("UTF-8");
			messageDigest.update(bytes, 0, bytes.length);
			byte[] encryptedBytes = messageDigest.digest();
			sha1HexString = toHexString(encryptedBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Null only when one of the caught exceptions occurred.
		return sha1HexString;
	}
}
