/*
 * Maps the short strings any, all, exact and browse to search modes; getEnum falls back to
 * ALL_WORDS for null or unknown input.
 */
package com.rentarel.searchengine;

public enum JnTextSearchMode {
	ANY_WORD("any"), ALL_WORDS("all"), EXACT_PHRASE("exact"), BROWSE("browse");

	private String mode;

	private JnTextSearchMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}

	public static JnTextSearchMode getEnum(String mode) {
		for (JnTextSearchMode m : values()) {
			if (m.getMode().equals(mode))
				return m;
		}
		return ALL_WORDS;
	}
}
