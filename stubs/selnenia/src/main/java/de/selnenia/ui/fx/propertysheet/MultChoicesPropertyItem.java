/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.FetchTextCallback;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ObjectPropertyBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An item for several of a list of choices. The value is the given collection of selected
 * choices, which the editor (a check combo box) changes in place; its value property tells of each
 * change. Selected elements that are not offered are kept.
 */
public class MultChoicesPropertyItem<T> extends PropertyItem<Collection<T>> {

	/** The check combo box. */
	public static class Editor<T> extends ItemEditor<Collection<T>, CheckComboBox<T>> {

		private final MultChoicesPropertyItem<T> multItem;

		@SuppressWarnings("unchecked")
		public Editor(PropertySheet.Item item) {
			super(item, new CheckComboBox<>());
			multItem = (MultChoicesPropertyItem<T>) item;
			getEditor().setMaxWidth(Double.MAX_VALUE);
			getEditor().setConverter(new StringConverter<T>() {
				@Override
				public String toString(T choice) {
					return multItem.textCallback != null ? multItem.textCallback.fetchText(choice) : String.valueOf(choice);
				}

				@Override
				public T fromString(String text) {
					return null;
				}
			});
			multItem.choices.addListener((ListChangeListener<T>) change -> showChoices());
			follow(selected -> showChoices());
			getEditor().getCheckModel().getCheckedItems().addListener((ListChangeListener<T>) change -> {
				List<T> checked = new ArrayList<>(getEditor().getCheckModel().getCheckedItems());
				quietly(() -> multItem.select(checked));
			});
		}

		private void showChoices() {
			quietly(() -> {
				getEditor().getItems().setAll(multItem.choices);
				getEditor().getCheckModel().clearChecks();
				for (T choice : multItem.getValue()) {
					getEditor().getCheckModel().check(choice);
				}
			});
		}
	}

	/** Holds the selected collection and tells of changes made to it in place. */
	private static class Selection<T> extends ObjectPropertyBase<Collection<T>> {

		Selection(Collection<T> selected) {
			super(selected);
		}

		void changed() {
			fireValueChangedEvent();
		}

		@Override
		public Object getBean() {
			return null;
		}

		@Override
		public String getName() {
			return "selection";
		}
	}

	private final ObservableList<T> choices = FXCollections.observableArrayList();
	private FetchTextCallback<T> textCallback;

	public MultChoicesPropertyItem(String name, Collection<T> selected, Collection<? extends T> choices) {
		this(null, name, null, selected, choices);
	}

	public MultChoicesPropertyItem(String category, String name, Collection<T> selected, Collection<? extends T> choices) {
		this(category, name, null, selected, choices);
	}

	public MultChoicesPropertyItem(String category, String name, String description, Collection<T> selected,
			Collection<? extends T> choices) {
		super(category, name, description, new Selection<>(selected));
		setChoises(choices);
	}

	/** The choices to offer. */
	public void setChoises(Collection<? extends T> choices) {
		this.choices.setAll(choices == null ? new ArrayList<T>() : choices);
	}

	public void setTextCallback(FetchTextCallback<T> textCallback) {
		this.textCallback = textCallback;
	}

	/** Makes the offered choices in the selection the checked ones; newly checked ones are added at the end. */
	private void select(List<T> checked) {
		Collection<T> selected = getValue();
		selected.removeIf(choice -> choices.contains(choice) && !checked.contains(choice));
		checked.stream().filter(choice -> !selected.contains(choice)).forEach(selected::add);
		((Selection<T>) valueProperty()).changed();
	}

	@Override
	public Class<?> getType() {
		return Collection.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of((Class<? extends PropertyEditor<?>>) (Class<?>) Editor.class);
	}
}
