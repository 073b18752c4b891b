/*
 * Parses decimal strings into boxed Long or Integer values, returning 0 instead of throwing when
 * the input is null or not a number, e.g. "12a" gives 0.
 */
package com.rentarel.searchengine.util;

public class JnNumberUtil {

	public static Long getLongValue(String s) {
		try {
			return Long.valueOf(s);
		} catch (NullPointerException np) {
			return 0L;
		} catch (NumberFormatException nfe) {
			return 0L;
		}
	}

	public static Integer getIntegerValue(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NullPointerException np) {
			return 0;
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
}
