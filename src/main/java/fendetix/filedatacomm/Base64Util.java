/*
 * Wraps the JDK's basic Base64 encoder, which adds no line breaks, and its decoder, which throws
 * IllegalArgumentException on invalid input.
 */
package fendetix.filedatacomm;

import java.util.Base64;

/**
 * Base64 인코딩/디코딩 (java.util.Base64)
 *
 */
class Base64Util {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return Base64.getDecoder().decode(data);
	}
}
