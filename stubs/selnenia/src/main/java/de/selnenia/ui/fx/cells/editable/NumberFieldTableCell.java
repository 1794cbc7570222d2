/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.editable;

import de.selnenia.ui.fx.controls.NumericField;

import java.text.NumberFormat;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;

/**
 * A table cell that shows a number with a format and edits it in a numeric field: Enter or leaving
 * the field commits, Escape cancels.
 */
abstract class NumberFieldTableCell<S, T extends Number> extends TableCell<S, T> {

	private final Class<T> type;
	private final NumberFormat format;
	private final boolean positiveOnly;
	private NumericField<T> field;

	NumberFieldTableCell(Class<T> type, NumberFormat format, boolean positiveOnly) {
		this.type = type;
		this.format = format;
		this.positiveOnly = positiveOnly;
		setAlignment(Pos.CENTER_RIGHT);
	}

	@Override
	public void startEdit() {
		super.startEdit();
		if (!isEditing()) {
			return;
		}
		field = new NumericField<>(type, format);
		field.setPositiveOnly(positiveOnly);
		field.setValue(getItem());
		field.setOnAction(event -> commitEdit(type.cast(field.getValue())));
		field.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				cancelEdit();
			}
		});
		field.focusedProperty().addListener((o, wasFocused, isFocused) -> {
			if (!isFocused && isEditing()) {
				commitEdit(type.cast(field.getValue()));
			}
		});
		setText(null);
		setGraphic(field);
		field.requestFocus();
		field.selectAll();
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		show(getItem());
	}

	@Override
	public void commitEdit(T newValue) {
		super.commitEdit(newValue);
		show(newValue);
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else if (isEditing() && field != null) {
			field.setValue(item);
			setText(null);
			setGraphic(field);
		} else {
			show(item);
		}
	}

	private void show(T item) {
		setGraphic(null);
		setText(item == null ? null : format.format(item));
	}
}
