package com.talnora.android.followme;

/**
 * A detail screen that can translate a field of the object it shows into the current language.
 */
public interface TranslationInterface {
	/**
	 * The translation of fieldName, or defaultValue when there is none.
	 */
	String getTranslation(String fieldName, String defaultValue);
}
