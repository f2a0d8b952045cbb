/*
 * Converts byte arrays to big-endian numbers and to UTF-8 text.
 */
package util;

import java.nio.charset.StandardCharsets;

public final class ByteUtil {
	/** 大端 */
	public static int toInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// Masking stops negative bytes from sign-extending, so {0x01, 0xFF} gives 511; with
			// more than 4 bytes, only the last 4 remain.
			value = value << 8 | b & 0xff;
		}
		return value;
	}
	
	public static short toShort(byte[] bytes) {
		return (short) toInt(bytes);
	}
	
	public static String toText(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
