/*
 * Stand-in for the maker's e4 UI library (not served by any package registry).
 */
package de.selnenia.ui.utils.e4;

import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.e4.core.services.nls.ILocaleChangeService;

/**
 * Application-wide e4 helpers.
 */
public final class AppUtils {

	/** The user preference (node of this package) that keeps the chosen locale, e.g. "de_DE". */
	public static final String LOCALE_PREFERENCE = "locale";

	private AppUtils() {
	}

	/**
	 * Makes the locale (e.g. "de" or "de_DE") the application locale and the default locale, and
	 * keeps it in the user preferences for the next start.
	 */
	public static void switchLocale(String locale, ILocaleChangeService localeChangeService) {
		localeChangeService.changeApplicationLocale(locale);
		Locale.setDefault(Locale.forLanguageTag(locale.replace('_', '-')));
		Preferences preferences = Preferences.userNodeForPackage(AppUtils.class);
		preferences.put(LOCALE_PREFERENCE, locale);
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			System.getLogger(AppUtils.class.getName()).log(System.Logger.Level.WARNING, "The locale could not be stored", e);
		}
	}
}
