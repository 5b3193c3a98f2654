package com.nornetra.utils;

import java.util.HexFormat;

/**
 * Hexadecimal encoding of binary data.
 */
public final class Hex {

	private Hex() {
	}

	/**
	 * Encodes the bytes as lowercase hexadecimal, two digits a byte.
	 *
	 * @param data bytes to encode
	 * @return hexadecimal string
	 */
	public static String encodeHexString(byte[] data) {
		// A byte {0x0F} gives "0f"; null data throws NullPointerException.
		return HexFormat.of().formatHex(data);
	}
}
