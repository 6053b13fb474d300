/*
 * Stand-in for the key server's JCE client library (not available here): hex helper.
 */
package com.ingrian.internal.ttlv;

import java.util.HexFormat;

public class TTLVUtil {
	/** Upper-case hex, two digits a byte; null gives null. */
	public static String toHexString(byte[] data) {
		return data == null ? null : HexFormat.of().withUpperCase().formatHex(data);
	}
}
