/*
 * Stand-in for the maker's UI controls (not served by any package registry).
 */
package de.selnenia.ui.fx.controls;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBox;

/**
 * A check box for a value that may be mixed, e.g. "all rows enabled": true checked, false
 * unchecked, null indeterminate. The user can only choose true or false.
 */
public class IntermediateCheckBox extends CheckBox {

	private final ObjectProperty<Boolean> compositeValue = new SimpleObjectProperty<>(this, "compositeValue");

	private boolean updating;

	public IntermediateCheckBox() {
		compositeValue.addListener((o, oldValue, newValue) -> update(() -> {
			setIndeterminate(newValue == null);
			setSelected(Boolean.TRUE.equals(newValue));
		}));
		selectedProperty().addListener(o -> update(() -> compositeValue.set(isSelected())));
		indeterminateProperty().addListener(o -> update(() -> compositeValue.set(isIndeterminate() ? null : isSelected())));
		setIndeterminate(true);
	}

	private void update(Runnable change) {
		if (!updating) {
			updating = true;
			try {
				change.run();
			} finally {
				updating = false;
			}
		}
	}

	public ObjectProperty<Boolean> compositeValueProperty() {
		return compositeValue;
	}
}
