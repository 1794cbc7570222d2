/*
 * Stand-in for the maker's property sheet items (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet;

import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;

import org.controlsfx.control.PropertySheet;

/**
 * Flags over all items of a property sheet, as they are when the flag is made (items added later
 * are not seen).
 */
public final class PropertyItemsHelper {

	private PropertyItemsHelper() {
	}

	/** True while any item has changes. */
	public static BooleanBinding createHasChangesProperty(Collection<? extends PropertySheet.Item> items) {
		List<PropertyItem<?>> propertyItems = propertyItems(items);
		List<Observable> dependencies = new ArrayList<>();
		propertyItems.forEach(item -> dependencies.add(item.hasChangesProperty()));
		return new BooleanBinding() {
			{
				bind(dependencies.toArray(new Observable[0]));
			}

			@Override
			protected boolean computeValue() {
				return propertyItems.stream().anyMatch(item -> item.hasChangesProperty().get());
			}
		};
	}

	/** True while any shown item has a validation error. */
	public static BooleanBinding createHasErrorsProperty(Collection<? extends PropertySheet.Item> items) {
		List<PropertyItem<?>> propertyItems = propertyItems(items);
		List<Observable> dependencies = new ArrayList<>();
		propertyItems.forEach(item -> {
			dependencies.add(item.hasErrorsProperty());
			dependencies.add(item.hiddenProperty());
		});
		return new BooleanBinding() {
			{
				bind(dependencies.toArray(new Observable[0]));
			}

			@Override
			protected boolean computeValue() {
				return propertyItems.stream().anyMatch(item -> !item.isHidden() && item.hasErrorsProperty().get());
			}
		};
	}

	/** The current values of all items count as unchanged. */
	public static void resetHasChangesProperties(Collection<? extends PropertySheet.Item> items) {
		propertyItems(items).forEach(PropertyItem::resetHasChanges);
	}

	/** Makes all items read-only. */
	public static void setReadOnly(Collection<? extends PropertySheet.Item> items) {
		propertyItems(items).forEach(item -> item.setReadOnly(true));
	}

	private static List<PropertyItem<?>> propertyItems(Collection<? extends PropertySheet.Item> items) {
		List<PropertyItem<?>> propertyItems = new ArrayList<>();
		for (PropertySheet.Item item : items) {
			if (item instanceof PropertyItem) {
				propertyItems.add((PropertyItem<?>) item);
			}
		}
		return propertyItems;
	}
}
