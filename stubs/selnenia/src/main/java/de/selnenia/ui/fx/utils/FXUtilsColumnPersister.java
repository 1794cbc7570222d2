/*
 * Stand-in for the maker's UI utilities (not served by any package registry).
 */
package de.selnenia.ui.fx.utils;

import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.control.TableColumnBase;

/**
 * Keeps the column state of a table in the user's preferences under a key, so that a table looks
 * as the user left it the next time.
 */
public final class FXUtilsColumnPersister {

	private static final Preferences PREFERENCES = Preferences.userRoot().node("de/selnenia/ui/columns");

	private FXUtilsColumnPersister() {
	}

	public static void persistColumnsState(String key, List<? extends TableColumnBase<?, ?>> columns) {
		ColumnsPersistedState state = new ColumnsPersistedState();
		state.persistColumns(columns);
		PREFERENCES.put(key, state.toString());
	}

	/** Restores the state kept under the key; nothing happens when none is kept. */
	public static <C extends TableColumnBase<?, ?>> void loadColumnsState(String key, List<C> columns) {
		ColumnsPersistedState state = ColumnsPersistedState.parse(PREFERENCES.get(key, null));
		if (state != null) {
			state.restoreColumnsState(columns);
		}
	}
}
