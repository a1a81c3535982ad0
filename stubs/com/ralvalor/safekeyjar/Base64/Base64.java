/* Stand-in for the card SDK's Base64, not the maker's code: hands on to java.util.Base64. */
package com.ralvalor.safekeyjar.Base64;

import java.util.Arrays;

public class Base64 {
	/** Option: one line; without it, MIME lines of 76 characters. */
	public static final int DONT_BREAK_LINES = 8;

	public static String encodeBytes(byte[] source, int off, int len, int options) {
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder();
		return encoder.encodeToString(Arrays.copyOfRange(source, off, off + len));
	}
}
