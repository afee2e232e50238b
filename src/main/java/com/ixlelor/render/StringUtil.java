/*
 * Replaces literal keys in text with strings or decimal ints, pairing keys with values by index.
 */
package com.ixlelor.render;

public class StringUtil {
	public static String replace(String text, String key, String value) {
		return text.replace(key, value);
	}
	
	public static String replace(String text, String key, int value) {
		return replace(text, key, Integer.toString(value));
	}
	
	public static String replaceAll(String text, String[] keys, int[] values) {
		// Each pass sees earlier substitutions, so a value that contains a later key is replaced
		// too.
		for (int i = 0; i < keys.length; ++i)
			text = replace(text, keys[i], values[i]);
		return text;
	}
}
