package com.fenvimex.platform.api;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fenvimex.platform.NPLog;

/**
 * Helpers for the requests to the platform server: signatures, the hardware hash, the device's
 * language and text clean-up of the server's documents.
 */
public class ApiUtilities {
	/**
	 * Cached: a change of the device locale is not seen until clearLanguage().
	 */
	private static String sLanguage = null;

	/**
	 * The device language, read once and kept until clearLanguage().
	 */
	public static String getLanguage() {
		if (sLanguage == null) {
			sLanguage = Locale.getDefault().getLanguage();
		}
		return sLanguage;
	}

	/**
	 * Makes the next getLanguage() read the device language again.
	 */
	public static void clearLanguage() {
		sLanguage = null;
	}

	/**
	 * HMAC-SHA256 of the message with the key, as lower-case hex; null when it cannot be computed.
	 */
	public static String encryptHmacSHA256(byte[] key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			// A null key or message also ends in the catch and gives null. The HMAC's 32 bytes
			// give 64 hex characters.
			return toHex(mac.doFinal(message.getBytes("UTF-8")));
		} catch (Exception e) {
			NPLog.e("Platform", "encryptHmacSHA256", e);
			return null;
		}
	}

	/**
	 * AES (CBC, PKCS5 padding) of the message, as lower-case hex; null when it cannot be computed.
	 */
	public static String encryptAES(byte[] iv, byte[] key, String message) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws and null is
			// returned.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return toHex(cipher.doFinal(message.getBytes("UTF-8")));
		} catch (Exception e) {
			NPLog.e("Platform", "encryptAES", e);
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// & 0xff turns the signed byte into 0 to 255, so -1 gives "ff" and not a negative
			// number.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The Wi-Fi MAC address, or an empty string when the device does not give one.
	 */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			NPLog.e("Platform", "getMacAddress", e);
		}
		return "";
	}

	/**
	 * How many times sub occurs in str, without overlaps; 0 for a null or empty text.
	 */
	public static int countOccurrencesOf(String str, String sub) {
		if (str == null || sub == null || sub.length() == 0) {
			return 0;
		}
		int count = 0;
		// The search goes on after each match, so "aaaa" with "aa" gives 2, not 3.
		for (int pos = str.indexOf(sub); pos != -1; pos = str.indexOf(sub, pos + sub.length())) {
			count++;
		}
		return count;
	}

	/**
	 * The documents write line feeds as the two characters backslash and n.
	 */
	public static String replaceLineFeed(String text) {
		// Only the two-character sequence is replaced; real line feeds stay as they are.
		return text == null ? null : text.replace("\\n", "\n");
	}
}
