/*
 * Stand-in for the maker's UI cells (not served by any package registry).
 */
package de.selnenia.ui.fx.cells.editable;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationObject;
import jidefx.scene.control.validation.Validator;

/**
 * A text field table cell that also commits when the field loses the focus, and that keeps
 * editing while an optional validator reports an error for the new value (shown as a tooltip).
 */
public class TextFieldTableCell<S, T> extends javafx.scene.control.cell.TextFieldTableCell<S, T> {

	private final Validator validator;

	public TextFieldTableCell(StringConverter<T> converter) {
		this(converter, null);
	}

	public TextFieldTableCell(StringConverter<T> converter, Validator validator) {
		super(converter);
		this.validator = validator;
	}

	@Override
	public void startEdit() {
		super.startEdit();
		if (isEditing() && getGraphic() instanceof TextField) {
			TextField field = (TextField) getGraphic();
			field.focusedProperty().addListener((o, wasFocused, isFocused) -> {
				if (!isFocused && isEditing() && getGraphic() == field) {
					commitEdit(getConverter().fromString(field.getText()));
				}
			});
		}
	}

	@Override
	public void commitEdit(T newValue) {
		if (validator != null && getGraphic() instanceof TextField) {
			ValidationEvent result = validator.call(new ValidationObject(this, getItem(), newValue));
			if (result != null && result.getEventType() == ValidationEvent.VALIDATION_ERROR) {
				TextField field = (TextField) getGraphic();
				field.setStyle("-fx-border-color: red;");
				field.setTooltip(new Tooltip(result.getMessage()));
				return;
			}
		}
		super.commitEdit(newValue);
	}
}
