package com.dalvivik;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Turns the chars of a password, PIN or token into the bytes that the native client takes.
 */
public class ArrayConversion {

	/**
	 * Null gives null. The encoder's buffer is zeroed before returning, so the returned array is
	 * the only copy of the secret that is left.
	 */
	public static byte[] charArrayToUtf8ByteArray(char[] chars) {
		if (chars == null) return null;
		ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
		Arrays.fill(buffer.array(), (byte)0);
		return bytes;
	}
}
