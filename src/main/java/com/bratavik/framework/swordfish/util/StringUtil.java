/*
 * Offers null-tolerant string helpers: blank checks, left and right padding, lenient number and
 * boolean parsing, character repetition and hex formatting. Padding sends single-character pads of
 * up to PAD_LIMIT through repeat, and sends larger gaps or multi-character pads through a
 * char-array fill that cycles the pad. The parse methods return a default instead of throwing, and
 * print the stack trace when parsing fails.
 */
package com.bratavik.framework.swordfish.util;

import java.math.BigInteger;

public class StringUtil {
	public static final String SPACE = " ";
	/**
	 * This is the largest gap that the char-based pad methods fill with repeat; beyond it they
	 * hand off to the String overloads, which fill the gap in a loop.
	 */
	private static final int PAD_LIMIT = 8192;

	/**
	 * Null counts as empty, and so does a string that is empty after trim; any other object counts
	 * as non-empty even if its toString is blank.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null)
			return true;
		if ((obj instanceof String)) {
			String str = (String) obj;
			if (str.trim().length() < 1)
				return true;
		}
		return false;
	}

	public static boolean isNotEmpty(Object obj) {
		return !(isEmpty(obj));
	}

	public static String leftPad(String str, int size) {
		return leftPad(str, size, '0');
	}

	/**
	 * Null input stays null, and a size no larger than the current length returns str unchanged.
	 * Example: leftPad("42", 5) gives "00042".
	 */
	public static String leftPad(String str, int size, char padChar) {
		if (str == null) {
			str = null;
		} else

			if ((size - str.length()) > 0) {
				if ((size - str.length()) > PAD_LIMIT)
					str = leftPad(str, size, String.valueOf(padChar));
				else
					str = (repeat(padChar, size - str.length())).concat(str);
			}
		return str;
	}

	public static String leftPad(String str, int size, String padStr) {
		if (str == null) {
			str = null;
		} else {
			// A null or blank pad string falls back to a single space.
			padStr = isEmpty(padStr) ? SPACE : padStr;
			int padLen = padStr.length();
			int strLen = str.length();
			int pads = size - strLen;

			if (pads > 0) {
				// For the cycling fill, leftPad("7", 6, "ab") has pads 5 and padLen 2, so the
				// padding is "ababa" and the result is "ababa7".
				if ((padLen == 1) && (pads <= PAD_LIMIT))
					str = leftPad(str, size, padStr.charAt(0));
				else if (pads == padLen)
					str = padStr.concat(str);
				else if (pads < padLen)
					str = padStr.substring(0, pads).concat(str);
				else {
					char[] padding = new char[pads];
					char[] padChars = padStr.toCharArray();
					for (int i = 0; i < pads; ++i) {
						padding[i] = padChars[(i % padLen)];
					}
					str = new String(padding).concat(str);
				}
			}
		}
		return str;
	}

	/**
	 * This is stricter than isNotEmpty: it checks any object by its text and also rejects text
	 * that trims to "null" or "undefined" in any letter case.
	 */
	public static boolean notEmpty(Object obj) {
		return ((obj != null) && (!("".equals(obj.toString().trim())))
				&& (!("null".equalsIgnoreCase(obj.toString().trim()))) && (!("undefined"
				.equalsIgnoreCase(obj.toString().trim()))));
	}

	public static boolean parseBoolean(String value) {
		if (value == null) {
			return false;
		}
		// The whole string must be exactly one of 1, y, t, Y or T; "yes", "true" or " y" all give
		// false.
		return (value.matches("(?:1|y|t|Y|T)"));
	}

	/**
	 * Null or blank input returns 0 without parsing; text that does not parse also returns 0.
	 */
	public static double parseDouble(String value) {
		double result = 0D;
		try {
			if (isNotEmpty(value)) {
				result = Double.parseDouble(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static float parseFloat(String value) {
		float result = 0F;
		try {
			if (isNotEmpty(value)) {
				result = Float.parseFloat(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int parseInt(String value) {
		return parseInt(value, 0);
	}

	/**
	 * Unparseable or out-of-range text such as "12a" or "3000000000" throws NumberFormatException,
	 * which is caught here, and defaultValue is returned.
	 */
	public static int parseInt(String value, int defaultValue) {
		int result = defaultValue;
		try {
			if (isNotEmpty(value)) {
				result = Integer.parseInt(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static long parseLong(String value) {
		long result = 0L;
		try {
			if (isNotEmpty(value)) {
				result = Long.parseLong(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A negative count makes the array allocation throw NegativeArraySizeException; the pad
	 * methods here call it only with positive gaps.
	 */
	public static String repeat(char ch, int repeat) {
		char[] buf = new char[repeat];
		for (int i = (repeat - 1); i >= 0; --i) {
			buf[i] = ch;
		}
		return new String(buf);
	}

	public static String rightPad(String str, int size) {
		return rightPad(str, size, '0');
	}

	/**
	 * This works like the char leftPad but adds the padding after str, so rightPad("7", 3) gives
	 * "700".
	 */
	public static String rightPad(String str, int size, char padChar) {
		if (str == null) {
			str = null;
		} else {
			if ((size - str.length()) > 0) {
				if ((size - str.length()) > PAD_LIMIT) {
					str = rightPad(str, size, String.valueOf(padChar));
				} else {
					str = str.concat(repeat(padChar, size - str.length()));
				}
			}
		}
		return str;
	}

	/**
	 * It uses the same pad choices as the String leftPad but appends them: rightPad("ab", 5, "xy")
	 * gives "abxyx".
	 */
	public static String rightPad(String str, int size, String padStr) {
		if (str == null) {
			str = null;
		} else {
			padStr = isEmpty(padStr) ? SPACE : padStr;
			int padLen = padStr.length();
			int strLen = str.length();
			int pads = size - strLen;
			if (pads > 0) {
				if ((padLen == 1) && (pads <= PAD_LIMIT))
					str = rightPad(str, size, padStr.charAt(0));
				else if (pads == padLen)
					str = str.concat(padStr);
				else if (pads < padLen)
					str = str.concat(padStr.substring(0, pads));
				else {
					char[] padding = new char[pads];
					char[] padChars = padStr.toCharArray();
					for (int i = 0; i < pads; ++i) {
						padding[i] = padChars[(i % padLen)];
					}
					str = str.concat(new String(padding));
				}
			}
		}
		return str;
	}

	/**
	 * BigInteger keeps the sign instead of giving two's-complement digits, so 255 gives "FF" and
	 * -1 gives "-1".
	 */
	public static String toHex(long longValue) {
		BigInteger tmp = BigInteger.valueOf(longValue);
		return tmp.toString(16).toUpperCase();

	}
}
