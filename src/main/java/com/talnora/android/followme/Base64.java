package com.talnora.android.followme;

/**
 * Base64 with no flags to pass, for keys that arrive as text.
 */
public class Base64 {

	/**
	 * Decodes standard Base64; line breaks in the input are skipped. Throws
	 * IllegalArgumentException on bad input.
	 */
	public static byte[] decode(byte[] input) {
		return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
	}
}
