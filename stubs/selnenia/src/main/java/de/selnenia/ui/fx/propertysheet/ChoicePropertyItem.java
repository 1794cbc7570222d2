/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.FetchTextCallback;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for one of a list of choices, edited in a combo box. An observable list of choices is
 * followed as it changes. A nullable item (the default) also offers an empty choice. A text callback
 * replaces the text of the choices.
 */
public class ChoicePropertyItem<T> extends PropertyItem<T> {

	/** The combo box. */
	public static class Editor<T> extends ItemEditor<T, ComboBox<T>> {

		private final InvalidationListener choicesListener = o -> updateItems();

		@SuppressWarnings("unchecked")
		public Editor(PropertySheet.Item item) {
			super(item, new ComboBox<>());
			ChoicePropertyItem<T> choiceItem = (ChoicePropertyItem<T>) item;
			ComboBox<T> comboBox = getEditor();
			comboBox.setMaxWidth(Double.MAX_VALUE);
			comboBox.promptTextProperty().bind(choiceItem.promptTextProperty());
			Function<T, String> text = choice -> choiceItem.getTextCallback() != null
					? choiceItem.getTextCallback().fetchText(choice)
					: String.valueOf(choice);
			comboBox.setCellFactory(listView -> new UIModelListCell<>(text));
			comboBox.setButtonCell(new UIModelListCell<T>(text) {
				@Override
				protected void updateItem(T choice, boolean empty) {
					super.updateItem(choice, empty);
					if (empty || choice == null) {
						setText(comboBox.getPromptText());
					}
				}
			});
			choiceItem.choices.addListener((o, oldChoices, newChoices) -> {
				oldChoices.removeListener(choicesListener);
				newChoices.addListener(choicesListener);
				updateItems();
			});
			choiceItem.getChoices().addListener(choicesListener);
			choiceItem.nullable.addListener(choicesListener);
			updateItems();
			link(comboBox.valueProperty(), value -> value, value -> value);
		}

		@SuppressWarnings("unchecked")
		private void updateItems() {
			ChoicePropertyItem<T> choiceItem = (ChoicePropertyItem<T>) item();
			List<T> items = new ArrayList<>();
			if (choiceItem.isNullable()) {
				items.add(null);
			}
			items.addAll(choiceItem.getChoices());
			// the value stays what the item holds, also while the list is replaced
			quietly(() -> {
				getEditor().getItems().setAll(items);
				getEditor().setValue(choiceItem.getValue());
			});
		}
	}

	private final ObjectProperty<ObservableList<T>> choices = new SimpleObjectProperty<>(this, "choices");
	private final BooleanProperty nullable = new SimpleBooleanProperty(this, "nullable", true);
	private FetchTextCallback<T> textCallback;

	@SafeVarargs
	public ChoicePropertyItem(String name, ObservableValue<T> valueProperty, T... choices) {
		this(null, name, null, valueProperty, choices == null ? null : Arrays.asList(choices));
	}

	public ChoicePropertyItem(String name, ObservableValue<T> valueProperty, Collection<? extends T> choices) {
		this(null, name, null, valueProperty, choices);
	}

	/** Without choices yet. */
	public ChoicePropertyItem(String category, String name, ObservableValue<T> valueProperty) {
		this(category, name, null, valueProperty, null);
	}

	public ChoicePropertyItem(String category, String name, ObservableValue<T> valueProperty, Collection<? extends T> choices) {
		this(category, name, null, valueProperty, choices);
	}

	public ChoicePropertyItem(String category, String name, String description, ObservableValue<T> valueProperty,
			Collection<? extends T> choices) {
		super(category, name, description, valueProperty);
		setChoices(choices);
	}

	public ObservableList<T> getChoices() {
		return choices.get();
	}

	/** The choices; an observable list is used as it is and followed, anything else is copied. */
	@SuppressWarnings("unchecked")
	public void setChoices(Collection<? extends T> choices) {
		this.choices.set(choices instanceof ObservableList ? (ObservableList<T>) choices
				: FXCollections.observableArrayList(choices == null ? new ArrayList<T>() : choices));
	}

	public void setChoicesArray(T[] choices) {
		setChoices(choices == null ? null : Arrays.asList(choices));
	}

	public boolean isNullable() {
		return nullable.get();
	}

	/** Whether the empty choice is offered. */
	public void setNullable(boolean nullable) {
		this.nullable.set(nullable);
	}

	public FetchTextCallback<T> getTextCallback() {
		return textCallback;
	}

	public void setTextCallback(FetchTextCallback<T> textCallback) {
		this.textCallback = textCallback;
	}

	@Override
	public Class<?> getType() {
		return Object.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of((Class<? extends PropertyEditor<?>>) (Class<?>) Editor.class);
	}
}
