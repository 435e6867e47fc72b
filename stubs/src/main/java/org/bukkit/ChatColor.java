// Stand-in for the Bukkit API (not served here): the colours that the plugins use.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
	RED('c'), GOLD('6'), WHITE('f');

	/** The character that starts a colour code. */
	public static final char COLOR_CHAR = '\u00a7';

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "" + COLOR_CHAR + code;
	}

	/** Turns altColorChar followed by a colour or format code into that colour. */
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orA-FK-OR])", COLOR_CHAR + "$1");
	}
}
