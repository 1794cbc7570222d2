/*
 * Stand-in for the maker's property sheet editors (not served by any package registry).
 */
package de.selnenia.ui.fx.propertysheet.editors;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * An editor that reads and writes the value of its item directly; a subclass only builds the node.
 */
public abstract class PropertyItemEditor<T> implements PropertyEditor<T> {

	private final PropertySheet.Item item;

	protected PropertyItemEditor(PropertySheet.Item item) {
		this.item = item;
	}

	public PropertySheet.Item getItem() {
		return item;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getValue() {
		return (T) item.getValue();
	}

	@Override
	public void setValue(T value) {
		item.setValue(value);
	}
}
