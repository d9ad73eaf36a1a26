/*
 * Stand-in for the device platform's SNI library (ej.sni.SNI), which is not served by any registry: only the member
 * that MicroAI calls.
 */
package ej.sni;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helpers for passing Java values to native code.
 */
public final class SNI {

	/** Cannot use constructor */
	private SNI() {

	}

	/**
	 * Converts a Java string into a C string: its characters as bytes, followed by one 0 byte.
	 *
	 * @param javaString
	 *            the string to convert.
	 * @return the NUL-terminated bytes.
	 */
	public static byte[] toCString(String javaString) {
		byte[] bytes = javaString.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

}
