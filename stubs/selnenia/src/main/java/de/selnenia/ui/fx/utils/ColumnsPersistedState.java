/*
 * Stand-in for the maker's UI utilities (not served by any package registry).
 */
package de.selnenia.ui.fx.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumnBase;

/**
 * The order, widths and visibility of table columns, nested columns included, kept as text (JSON).
 * A column is known by its id, else by its header text; columns the state does not know keep their
 * place after the known ones.
 */
public class ColumnsPersistedState {

	private static final Gson GSON = new Gson();

	private static class ColumnState {
		String key;
		double width;
		boolean visible;
		ColumnState[] columns;
	}

	private ColumnState[] columns = new ColumnState[0];

	/** The state of a text written by {@link #toString()}, or null when the text is none. */
	public static ColumnsPersistedState parse(String text) {
		try {
			ColumnState[] parsed = GSON.fromJson(text, ColumnState[].class);
			if (parsed == null) {
				return null;
			}
			ColumnsPersistedState state = new ColumnsPersistedState();
			state.columns = parsed;
			return state;
		} catch (JsonParseException e) {
			return null;
		}
	}

	/** Takes the current state of the columns. */
	public void persistColumns(List<? extends TableColumnBase<?, ?>> tableColumns) {
		columns = persist(tableColumns);
	}

	private static ColumnState[] persist(List<? extends TableColumnBase<?, ?>> tableColumns) {
		List<String> keys = keys(tableColumns);
		ColumnState[] states = new ColumnState[tableColumns.size()];
		for (int i = 0; i < states.length; i++) {
			TableColumnBase<?, ?> column = tableColumns.get(i);
			ColumnState state = new ColumnState();
			state.key = keys.get(i);
			state.width = column.getWidth() > 0 ? column.getWidth() : column.getPrefWidth();
			state.visible = column.isVisible();
			state.columns = persist(column.getColumns());
			states[i] = state;
		}
		return states;
	}

	/** Gives the columns the kept order, widths and visibility. */
	public <C extends TableColumnBase<?, ?>> void restoreColumnsState(List<C> tableColumns) {
		restore(columns, tableColumns);
	}

	private static <C extends TableColumnBase<?, ?>> void restore(ColumnState[] states, List<C> tableColumns) {
		if (states == null) {
			return;
		}
		List<String> keys = keys(tableColumns);
		Map<String, C> byKey = new HashMap<>();
		for (int i = 0; i < tableColumns.size(); i++) {
			byKey.put(keys.get(i), tableColumns.get(i));
		}
		List<C> ordered = new ArrayList<>();
		for (ColumnState state : states) {
			C column = byKey.remove(state.key);
			if (column != null) {
				column.setPrefWidth(state.width);
				column.setVisible(state.visible);
				restore(state.columns, column.getColumns());
				ordered.add(column);
			}
		}
		tableColumns.stream().filter(byKey::containsValue).forEach(ordered::add);
		if (!ordered.equals(tableColumns)) {
			if (tableColumns instanceof ObservableList) {
				((ObservableList<C>) tableColumns).setAll(ordered);
			} else {
				tableColumns.clear();
				tableColumns.addAll(ordered);
			}
		}
	}

	/** Id, else header text, with a running number for repeats. */
	private static List<String> keys(List<? extends TableColumnBase<?, ?>> tableColumns) {
		List<String> keys = new ArrayList<>();
		Map<String, Integer> counts = new HashMap<>();
		for (TableColumnBase<?, ?> column : tableColumns) {
			String key = column.getId() != null && !column.getId().isEmpty() ? column.getId() : String.valueOf(column.getText());
			int count = counts.merge(key, 1, Integer::sum);
			keys.add(count == 1 ? key : key + "#" + count);
		}
		return keys;
	}

	@Override
	public String toString() {
		return GSON.toJson(Arrays.asList(columns));
	}
}
