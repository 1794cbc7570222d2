/*
 * Stand-in for the maker's UI model library (not served by any package registry).
 */
package de.selnenia.ui.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An object identified by an integer id (a database key). Its full id names the class and the id,
 * e.g. <code>{"class":"a.b.Variable","id":5}</code>, so that it can travel through the clipboard,
 * drag and drop and persisted part state and be turned back into an object of that class.
 */
public interface IdObject {

	Integer getId();

	/** The class name and the id in one string without blanks and without ';'. */
	default String getFullId() {
		return "{\"class\":\"" + getClass().getName() + "\",\"id\":" + getId() + "}";
	}

	/**
	 * The object that a full id names: built with the class's <code>(int)</code> constructor, or
	 * its no-argument constructor for a null id. Null when the text is no full id or names no
	 * IdObject class that can be built.
	 */
	static IdObject getObjectByFullId(ClassLoader classLoader, String fullId) {
		if (fullId == null) {
			return null;
		}
		Matcher m = Pattern.compile("\\{\\s*\"class\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"id\"\\s*:\\s*(-?\\d+|null)\\s*\\}")
				.matcher(fullId.trim());
		if (!m.matches()) {
			return null;
		}
		try {
			Class<? extends IdObject> clazz = Class.forName(m.group(1), true, classLoader).asSubclass(IdObject.class);
			if ("null".equals(m.group(2))) {
				return clazz.getConstructor().newInstance();
			}
			return clazz.getConstructor(int.class).newInstance(Integer.parseInt(m.group(2)));
		} catch (ReflectiveOperationException | LinkageError | ClassCastException | NumberFormatException e) {
			return null;
		}
	}
}
