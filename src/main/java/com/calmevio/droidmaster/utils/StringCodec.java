/*
 * Encodes text for the stores and decodes it again; encode escapes, then rotates, and decode
 * undoes the two steps in the reverse order. Both methods pass null through unchanged.
 */
package com.calmevio.droidmaster.utils;

/**
 * The encoding of the stores' files. Line breaks and backslashes are escaped, so an encoded text
 * is one line, and letters and digits are rotated (ROT13, ROT5). Other characters, ';' among
 * them, stay as they are.
 */
public class StringCodec {

	public static String encode(String plain) {
		if (plain == null)
			return null;
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < plain.length(); i++) {
			char c = plain.charAt(i);
			// The backslash is escaped as well, so an input backslash followed by a real 'n' can't
			// be read back as a line break. For example, input '\' 'n' becomes '\' '\' 'n'.
			if (c == '\\')
				escaped.append("\\\\");
			else if (c == '\n')
				escaped.append("\\n");
			else if (c == '\r')
				escaped.append("\\r");
			else
				escaped.append(c);
		}
		// Worked example: "a", line break, "b" escapes to a, '\', n, b, and rotates to n, '\', a,
		// o. The escape letter is rotated too.
		return rotate(escaped.toString());
	}

	public static String decode(String encoded) {
		if (encoded == null)
			return null;
		// Rotation must come first, because the stored escape letters are rotated. A stored 'a'
		// after a backslash only reads as 'n', and so as a line break, once rotated back.
		String escaped = rotate(encoded);
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			// A lone backslash at the very end is kept as it is. Any escaped character other than
			// n or r stands for itself, so a doubled backslash gives one backslash.
			if (c == '\\' && i + 1 < escaped.length()) {
				char next = escaped.charAt(++i);
				plain.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else
				plain.append(c);
		}
		return plain.toString();
	}

	/** ROT13 on ASCII letters and ROT5 on digits; applying it twice gives the text back. */
	private static String rotate(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Letters move 13 places and digits 5, for example 'b' becomes 'o' and '7' becomes
			// '2'. Characters outside ASCII letters and digits are left alone.
			if (c >= 'a' && c <= 'z')
				chars[i] = (char) ('a' + (c - 'a' + 13) % 26);
			else if (c >= 'A' && c <= 'Z')
				chars[i] = (char) ('A' + (c - 'A' + 13) % 26);
			else if (c >= '0' && c <= '9')
				chars[i] = (char) ('0' + (c - '0' + 5) % 10);
		}
		return new String(chars);
	}
}
