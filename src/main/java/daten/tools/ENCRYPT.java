package daten.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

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

	/** Schreibt einen Lizenz-Datensatz als Base64 (UTF-8), so dass er in einer Textspalte steht */
	public static String enc(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Liest einen mit enc geschriebenen Datensatz */
	public static String dec(String s) {
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
