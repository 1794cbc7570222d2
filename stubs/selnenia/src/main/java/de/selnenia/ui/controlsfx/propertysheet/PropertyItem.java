/*
 * Stand-in for the maker's ControlsFX property sheet extensions (not served by any package registry).
 */
package de.selnenia.ui.controlsfx.propertysheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.scene.layout.Priority;

import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationObject;
import jidefx.scene.control.validation.Validator;

import org.controlsfx.control.PropertySheet;

/**
 * A property sheet item over an observable value. Besides what ControlsFX asks for it keeps a prompt
 * text, whether it is read-only or hidden, a validator with its latest result, and whether its
 * value differs from the value it had when it was made or last reset. An item without a category
 * belongs to {@link #DEFAULT_CATEGORY}.
 */
public abstract class PropertyItem<T> implements PropertySheet.Item {

	public static final String DEFAULT_CATEGORY = "Main";

	private final String category;
	private final String name;
	private final String description;
	private final ObservableValue<T> valueProperty;

	private final BooleanProperty readOnly = new SimpleBooleanProperty(this, "readOnly");
	private final BooleanProperty hidden = new SimpleBooleanProperty(this, "hidden");
	private final StringProperty promptText = new SimpleStringProperty(this, "promptText");
	private final ObjectProperty<Validator> validator = new SimpleObjectProperty<>(this, "validator");
	private final ReadOnlyObjectWrapper<ValidationEvent> validationResult = new ReadOnlyObjectWrapper<>(this,
			"validationResult", ValidationEvent.OK);
	private final ReadOnlyBooleanWrapper hasErrors = new ReadOnlyBooleanWrapper(this, "hasErrors");
	private final ReadOnlyBooleanWrapper hasChanges = new ReadOnlyBooleanWrapper(this, "hasChanges");
	private final ObjectProperty<Priority> editorVgrow = new SimpleObjectProperty<>(this, "editorVgrow");

	private Object initialValue;
	private boolean changedInPlace;
	private T lastValue;

	protected PropertyItem(String category, String name, String description, ObservableValue<T> valueProperty) {
		this.category = category;
		this.name = name;
		this.description = description;
		this.valueProperty = valueProperty;
		this.lastValue = valueProperty.getValue();
		this.initialValue = copy(lastValue);
		valueProperty.addListener(o -> {
			updateHasChanges();
			validate();
		});
		validator.addListener(o -> validate());
		validationResult.addListener(o -> hasErrors.set(validationResult.get() != null
				&& validationResult.get().getEventType() == ValidationEvent.VALIDATION_ERROR));
	}

	@Override
	public String getCategory() {
		return category != null ? category : DEFAULT_CATEGORY;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** The observable value the item edits, as it was given. */
	public ObservableValue<T> valueProperty() {
		return valueProperty;
	}

	@Override
	public T getValue() {
		return valueProperty.getValue();
	}

	/** Writes the value when the observable value is writable. */
	@SuppressWarnings("unchecked")
	@Override
	public void setValue(Object value) {
		if (valueProperty instanceof WritableValue) {
			((WritableValue<Object>) valueProperty).setValue(value);
		}
	}

	@Override
	public Optional<ObservableValue<? extends Object>> getObservableValue() {
		return Optional.of(valueProperty);
	}

	@Override
	public boolean isEditable() {
		return !isReadOnly();
	}

	public BooleanProperty readOnlyProperty() {
		return readOnly;
	}

	public boolean isReadOnly() {
		return readOnly.get();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly.set(readOnly);
	}

	/** A hidden item's editor and label are not shown, and its errors do not count. */
	public BooleanProperty hiddenProperty() {
		return hidden;
	}

	public boolean isHidden() {
		return hidden.get();
	}

	public void setHidden(boolean hidden) {
		this.hidden.set(hidden);
	}

	public StringProperty promptTextProperty() {
		return promptText;
	}

	public String getPromptText() {
		return promptText.get();
	}

	public void setPromptText(String text) {
		promptText.set(text);
	}

	public ObjectProperty<Validator> validatorProperty() {
		return validator;
	}

	public Validator getValidator() {
		return validator.get();
	}

	/** Sets the validator and validates the current value at once. */
	public void setValidator(Validator validator) {
		this.validator.set(validator);
		validate();
	}

	/** Validates the current value again, e.g. when what the validator compares with has changed. */
	public void forceValidate() {
		validate();
	}

	private void validate() {
		T value = getValue();
		Validator current = validator.get();
		ValidationEvent result = current == null ? ValidationEvent.OK
				: current.call(new ValidationObject(this, lastValue, value));
		lastValue = value;
		validationResult.set(result == null ? ValidationEvent.OK : result);
	}

	/** The latest result of the validator (OK without one). */
	public ReadOnlyObjectProperty<ValidationEvent> validationResultProperty() {
		return validationResult.getReadOnlyProperty();
	}

	/** True while the latest validation is an error. */
	public ReadOnlyBooleanProperty hasErrorsProperty() {
		return hasErrors.getReadOnlyProperty();
	}

	/** True while the value differs from the value at creation or at the last reset. */
	public ReadOnlyBooleanProperty hasChangesProperty() {
		return hasChanges.getReadOnlyProperty();
	}

	/** The value now counts as unchanged. */
	public void resetHasChanges() {
		initialValue = copy(getValue());
		changedInPlace = false;
		updateHasChanges();
	}

	/** Tells the item that its value was changed in place (e.g. a list it holds). */
	protected void markChanged() {
		changedInPlace = true;
		updateHasChanges();
	}

	private void updateHasChanges() {
		hasChanges.set(changedInPlace || !Objects.deepEquals(initialValue, copy(getValue())));
	}

	/** A collection is kept as a copy, so that a change in place is seen. */
	private static Object copy(Object value) {
		return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
	}

	public ObjectProperty<Priority> editorVgrowProperty() {
		return editorVgrow;
	}

	/** How the editor grows vertically in the sheet. */
	public void setEditorVgrow(Priority priority) {
		editorVgrow.set(priority);
	}
}
