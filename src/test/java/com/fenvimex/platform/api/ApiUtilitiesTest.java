/*
 * Checks the static helpers in ApiUtilities: the cached language code, HMAC and AES output as hex,
 * substring counting and escaped line feeds.
 */
package com.fenvimex.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilitiesTest {
	@Test
	public void languageIsKeptUntilCleared() {
		// The language is read from the default locale on the first call after a clear, then
		// cached.
		Locale.setDefault(Locale.JAPAN);
		ApiUtilities.clearLanguage();
		assertEquals("ja", ApiUtilities.getLanguage());
		Locale.setDefault(Locale.US);
		// Changing the locale alone does not change the cached value.
		assertEquals("ja", ApiUtilities.getLanguage());
		ApiUtilities.clearLanguage();
		assertEquals("en", ApiUtilities.getLanguage());
	}

	@Test
	public void signaturesAreHex() {
		// RFC 4231 test case 2
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				ApiUtilities.encryptHmacSHA256("Jefe".getBytes(), "what do ya want for nothing?"));
		// One padded block of AES-256 under a zero key and IV
		assertEquals(32, ApiUtilities.encryptAES(new byte[16], new byte[32], "abc").length());
		// A 5-byte key is not a valid AES key length, so the helper returns null instead of
		// throwing.
		assertNull(ApiUtilities.encryptAES(new byte[16], new byte[5], "abc"));
	}

	@Test
	public void countsAndLineFeeds() {
		assertEquals(2, ApiUtilities.countOccurrencesOf("{\"a\":{\"b\":1}}", "{"));
		// Matches do not overlap: after the first "aa" only one character is left, so the count is
		// 1.
		assertEquals(1, ApiUtilities.countOccurrencesOf("aaa", "aa"));
		// A null source counts as zero occurrences.
		assertEquals(0, ApiUtilities.countOccurrencesOf(null, "{"));
		// The two characters backslash and n become one real line feed.
		assertEquals("a\nb", ApiUtilities.replaceLineFeed("a\\nb"));
		assertNull(ApiUtilities.replaceLineFeed(null));
	}
}
