package de.selnenia.ewms.core.fx.propertysheet;

import de.selnenia.ewms.core.fx.propertysheet.editors.IconKeyPropertyEditor;
import de.selnenia.ui.controlsfx.propertysheet.FetchTextCallback;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

import org.controlsfx.property.editor.PropertyEditor;

/**
 * An enhanced property item implementation for properties that utilise icon
 * keys and have a combo box based editor to choose them.
 */
public class IconKeyPropertyItem extends PropertyItem<String> {

	private final String pathPrefix;
	/**
	 * True by default, so the editor offers an empty choice unless setNullable(false) is called
	 * before the editor is created.
	 */
	private boolean isNullable = true;
	/**
	 * Null until set; this class only stores the callback and never calls it.
	 */
	private FetchTextCallback choiceTextCallback = null;

	/**
	 * Construct a property item with default category and with the given name and
	 * no description.
	 *
	 * @param name
	 *            the name of the option
	 * @param valueProperty
	 *            the {@link ObservableValue} for the option
	 */
	public IconKeyPropertyItem(String name, ObservableValue<String> valueProperty) {
		// Passing a null prefix makes the path prefix empty, which means icons are not restricted
		// to one folder.
		this(null, name, null, valueProperty, null);
	}

	/**
	 * Construct a property item with default category and with the given name,
	 * icon path prefix and no description
	 * <p>
	 * The icon path prefix will be used to load the icons for the selection drop
	 * down.
	 *
	 * @param name
	 *            the name of the option
	 * @param valueProperty
	 *            the {@link ObservableValue} for the option
	 * @param pathPrefix
	 *            A prefix of the icon keys to load additional icon properties from,
	 *            e.g. "icons/fancy/customs" if all your custom icons were located
	 *            in this path. <code>null</code> or the root path will result in
	 *            <em>all</em> icons being loaded.
	 */
	public IconKeyPropertyItem(String name, ObservableValue<String> valueProperty, String pathPrefix) {
		this(null, name, null, valueProperty, pathPrefix);
	}

	/**
	 * Construct a property item with the specified category and the given name and
	 * no description.
	 *
	 * @param category
	 *            the category to group this option
	 * @param name
	 *            the name of the option
	 * @param valueProperty
	 *            the {@link ObservableValue} for the option
	 */
	public IconKeyPropertyItem(String category, String name, ObservableValue<String> valueProperty) {
		this(category, name, null, valueProperty, null);
	}

	/**
	 * Construct a property item with the specified category and with the given
	 * name, icon path prefix and no description
	 * <p>
	 * The icon path prefix will be used to load the icons for the selection drop
	 * down.
	 *
	 * @param category
	 *            the category to group this option
	 * @param name
	 *            the name of the option
	 * @param valueProperty
	 *            the {@link ObservableValue} for the option
	 * @param pathPrefix
	 *            A prefix of the icon keys to load additional icon properties from,
	 *            e.g. "icons/fancy/customs" if all your custom icons were located
	 *            in this path.
	 *            <p>
	 *            <code>null</code> or the root path will result in <em>all</em>
	 *            icons being loaded.
	 */
	public IconKeyPropertyItem(String category, String name, ObservableValue<String> valueProperty, String pathPrefix) {
		this(category, name, null, valueProperty, pathPrefix);
	}

	/**
	 * Construct a property item with specified category and with the given name,
	 * description and icon path prefix
	 * <p>
	 * The icon path prefix will be used to load the icons for the selection drop
	 * down.
	 *
	 * @param category
	 *            the category to group this option
	 * @param name
	 *            the name of the option
	 * @param description
	 *            the description of the option
	 * @param valueProperty
	 *            the {@link ObservableValue} for the option
	 * @param pathPrefix
	 *            A prefix of the icon keys to load additional icon properties from,
	 *            e.g. "icons/fancy/customs" if all your custom icons were located
	 *            in this path.
	 *            <p>
	 *            <code>null</code> or the root path will result in <em>all</em>
	 *            icons being loaded.
	 */
	public IconKeyPropertyItem(String category, String name, String description, ObservableValue<String> valueProperty,
			String pathPrefix) {
		// Every other constructor delegates here, so this is the only place fields are
		// initialised.
		super(category, name, description, valueProperty);

		// Null is stored as an empty string so callers can call isEmpty and endsWith on the prefix
		// without a null check.
		this.pathPrefix = pathPrefix == null ? "" : pathPrefix;
	}

	/**
	 * Checks whether this property item is nullable.
	 * <p>
	 * A nullable property value means that the editor will contain an additional
	 * value that indicates that no value has been selected.
	 * <p>
	 * If the value of a nullable property is changed to the empty value, this will
	 * result in the property value being set to <code>null</code>.
	 * 
	 * @return True if this property {@link #isNullable()}, false otherwise
	 */
	public boolean isNullable() {
		return isNullable;
	}

	/**
	 * Updates whether this property can be nullable.
	 *
	 * @param isNullable
	 *            Update whether this property is nullable
	 */
	public void setNullable(boolean isNullable) {
		// Only read when the editor loads icons, so changing it later does not update an existing
		// drop down until icons reload.
		this.isNullable = isNullable;
	}

	/**
	 * Returns the path of the icon keys to load and select from, e.g.
	 * "icons/fancy/customs" if all your custom icons are located in this path. If
	 * the content is not limited to a specific folder, an empty String will be
	 * returned.
	 * 
	 * @return The path prefix to load the icons from
	 */
	public String getPathPrefix() {
		return pathPrefix;
	}

	@Override
	public Class<?> getType() {
		// Null on purpose; getPropertyEditorClass supplies the editor, so the sheet does not need
		// a value type to pick one.
		return null;
	}

	/**
	 * Always returns the {@link IconKeyPropertyEditor} class.
	 */
	@Override
	public Optional<Class<? extends PropertyEditor<?>>> getPropertyEditorClass() {
		return Optional.of(IconKeyPropertyEditor.class);
	}

	/**
	 * Utility method to update the choice text callback.
	 *
	 * @param callback
	 *            The callback to be used
	 */
	public void setTextCallback(FetchTextCallback callback) {
		this.choiceTextCallback = callback;
	}

	/**
	 * Get the choice text callback for this property item.
	 */
	public FetchTextCallback getTextCallback() {
		return choiceTextCallback;
	}
}
