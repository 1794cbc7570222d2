/*
 * Stand-in for the maker's UI text library (not served by any package registry).
 */
package de.selnenia.ui.text;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A text in several languages, stored as a JSON object from locale to text, e.g.
 * <code>{"de":"Pumpe","en":"Pump"}</code>. A plain text that is no such object counts as the text
 * of one locale.
 */
public final class LocaleText {

	private static volatile Locale fallbackLocale = Locale.ENGLISH;

	private final Map<Locale, String> texts;

	private LocaleText(Map<Locale, String> texts) {
		this.texts = texts;
	}

	/** The locale whose text is shown when the asked locale has none. */
	public static void setFallbackLocale(Locale locale) {
		fallbackLocale = Objects.requireNonNull(locale);
	}

	/** Parses a stored text; a plain text belongs to the default locale. Null gives an empty text. */
	public static LocaleText tryParse(String text) {
		return tryParse(Locale.getDefault(), text);
	}

	/** Parses a stored text; a plain text belongs to the given locale. Null gives an empty text. */
	public static LocaleText tryParse(Locale locale, String text) {
		Map<Locale, String> texts = new LinkedHashMap<>();
		if (text == null) {
			return new LocaleText(texts);
		}
		String trimmed = text.trim();
		if (trimmed.startsWith("{")) {
			try {
				JsonObject json = JsonParser.parseString(trimmed).getAsJsonObject();
				json.entrySet().forEach(e -> texts.put(parseLocale(e.getKey()),
						e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
				return new LocaleText(texts);
			} catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
				texts.clear();
			}
		}
		texts.put(locale, text);
		return new LocaleText(texts);
	}

	private static Locale parseLocale(String key) {
		return key.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(key.replace('_', '-'));
	}

	/** The text of the default locale. */
	public String getTextOrDefault() {
		return getTextOrDefault(Locale.getDefault());
	}

	/**
	 * The text of the locale, else of its language, else of the fallback locale, else the first
	 * text; null when there is none.
	 */
	public String getTextOrDefault(Locale locale) {
		String text = texts.get(locale);
		if (text == null && locale != null) {
			text = texts.get(new Locale(locale.getLanguage()));
		}
		if (text == null) {
			text = texts.get(fallbackLocale);
		}
		if (text == null) {
			text = texts.values().stream().filter(Objects::nonNull).findFirst().orElse(null);
		}
		return text;
	}

	/** A copy with the text of one locale replaced (removed for null). */
	public LocaleText withText(Locale locale, String text) {
		Map<Locale, String> copy = new LinkedHashMap<>(texts);
		if (text == null) {
			copy.remove(locale);
		} else {
			copy.put(locale, text);
		}
		return new LocaleText(copy);
	}

	public String toJson() {
		JsonObject json = new JsonObject();
		texts.forEach((locale, text) -> json.addProperty(locale.toLanguageTag().equals("und") ? "" : locale.toLanguageTag(), text));
		return new Gson().toJson(json);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocaleText && ((LocaleText) obj).texts.equals(texts);
	}

	@Override
	public int hashCode() {
		return texts.hashCode();
	}

	@Override
	public String toString() {
		String text = getTextOrDefault();
		return text == null ? "" : text;
	}
}
