package daten.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ENCRYPT {

	/** MD5-Summe des Textes (UTF-8) als Hex-String in Kleinbuchstaben */
	public static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5-Summe der Bytes als Hex-String in Kleinbuchstaben */
	public static String md5(byte[] b) {
		try {
			StringBuilder ret = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) ret.append(String.format("%02x", x));
			return ret.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
