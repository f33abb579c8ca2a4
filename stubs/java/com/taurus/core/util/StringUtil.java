// Stand-in for the game framework's string helpers (no registry serves it).
package com.taurus.core.util;

public class StringUtil {
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
