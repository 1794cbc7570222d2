/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.editable;

import java.util.Collection;
import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;

/**
 * An editable table cell whose choices depend on its current value, e.g. the measuring units of
 * the value's physical unit. Picking a choice commits it; leaving the box cancels.
 */
public class DynamicComboBoxTableCell<S, T> extends TableCell<S, T> {

	private final Function<T, Collection<T>> choices;

	public DynamicComboBoxTableCell(Function<T, Collection<T>> choices) {
		this.choices = choices;
	}

	@Override
	public void startEdit() {
		if (getItem() == null) {
			return;
		}
		super.startEdit();
		if (!isEditing()) {
			return;
		}
		ComboBox<T> comboBox = new ComboBox<>();
		comboBox.getItems().setAll(choices.apply(getItem()));
		comboBox.setValue(getItem());
		comboBox.setMaxWidth(Double.MAX_VALUE);
		comboBox.setOnAction(event -> commitEdit(comboBox.getValue()));
		comboBox.focusedProperty().addListener((o, wasFocused, isFocused) -> {
			if (!isFocused && !comboBox.isShowing() && isEditing()) {
				cancelEdit();
			}
		});
		setText(null);
		setGraphic(comboBox);
		comboBox.requestFocus();
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		show(getItem());
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else if (!isEditing()) {
			show(item);
		}
	}

	private void show(T item) {
		setGraphic(null);
		setText(item == null ? null : item.toString());
	}
}
