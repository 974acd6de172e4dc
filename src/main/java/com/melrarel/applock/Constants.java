package com.melrarel.applock;

/**
 * The languages offered in Settings; languageCode[i] is the locale of languages[i].
 */
public interface Constants {
	String[] languages = { "English", "Français", "Deutsch", "Español" };
	String[] languageCode = { "en", "fr", "de", "es" };
}
