package de.selnenia.ewms.core.structure;

import de.selnenia.ui.model.UIModelElement;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.Validator;

/**
 * <p>
 * {@link IPropertyType} is a UI supporting interface that provides means to manage and edit
 * property values and parameters of a specific type.
 * </p>
 */
public interface IPropertyType<V, P> extends UIModelElement {

    /**
     * Returns the id of the property type.
     *
     * @return the id of the property type
     */
    public String getId();

    /**
     * Returns the name of the property type.
     *
     * @return the name of the property type
     */
    public String getName();

    /**
     * Returns a value converter for this type if supported.
     *
     * @return a {@link StringConverter} to convert {@link String} values into of type {@code V} and
     *         the other way around
     */
    public StringConverter<V> getValueConverter();

    /**
     * Returns a value validator for this type if supported.
     *
     * @return a {@link Validator} to validate {@link String} values
     */
    public Validator getValueValidator();

    /**
     * Returns a parameter converter for this type if supported.
     *
     * @return a {@link StringConverter} to convert {@link String} values into of type {@code P} and
     *         the other way around
     */
    public StringConverter<P> getParameterConverter();

    /**
     * Returns a parameter validator for this type if supported.
     *
     * @return a {@link Validator} to validate {@link String} values of property parameters
     */
    public Validator getParameterValidator();

    /**
     * Factory method for creating an instance of the {@link Node} to render or edit property values
     * of the type.
     *
     * @param valueProperty
     *            the {@link javafx.beans.property.Property} that contains the object to be edited
     *            and which should be updated by the editor node
     * @param parameterProperty
     *            the property parameter
     * @param readOnly
     *            flag which indicates if the property is currently not editable
     * @return a {@link Node} that can render and modify the property values if supported
     */
    public Node createValueEditor(javafx.beans.property.Property<V> valueProperty, P parameterProperty,
            ObservableBooleanValue readOnly);

    /**
     * Factory method for creating an instance of the {@link Node} to render or edit property
     * parameters of the type.
     *
     * @param parameterProperty
     *            the {@link javafx.beans.property.Property} that contains an optional configuration
     *            object of type {@code P} and which should be updated by the editor node
     * @return a {@link Node} that can render and modify the editor values if supported
     */
    public Node createParameterEditor(javafx.beans.property.Property<P> parameterProperty);

    /**
     * Factory method for creating a typed value property bidirectionally bound to a string property.
     *
     * @param stringValueProperty
     *            the string value from which the typed property should be created
     * @return a typed property based on the string value, or {@code null} if no value converter is
     *         available
     */
    default javafx.beans.property.Property<V> createValueProperty(
            javafx.beans.property.Property<String> stringValueProperty) {
        // Types without a value converter cannot offer a typed view, so null is returned and no
        // binding is made.
        StringConverter<V> converter = getValueConverter();
        if (converter == null) {
            return null;
        }
        // Starts from the converted current string, so the typed value matches before any binding
        // exists. A converter that cannot parse that string decides what happens here.
        SimpleObjectProperty<V> resultProperty = new SimpleObjectProperty<>(
                converter.fromString(stringValueProperty.getValue()));
        // From now on, each side updates the other through the converter. The binding keeps
        // references to both properties, so the string property stays coupled to the result for as
        // long as both are alive.
        Bindings.bindBidirectional(stringValueProperty, resultProperty, converter);
        return resultProperty;
    }

    /**
     * Factory method for creating a typed parameter property bidirectionally bound to a string
     * property.
     *
     * @param stringParameterProperty
     *            the string parameter from which the typed property should be created
     * @return a typed property based on the string parameter, or {@code null} if no parameter
     *         converter is available
     */
    default javafx.beans.property.Property<P> createParameterProperty(
            javafx.beans.property.Property<String> stringParameterProperty) {
        // Same contract as createValueProperty, applied to parameters. Null means this type has no
        // parameter converter.
        StringConverter<P> converter = getParameterConverter();
        if (converter == null) {
            return null;
        }
        // Starts from the converted current parameter string, so both properties agree before the
        // binding is made.
        SimpleObjectProperty<P> resultProperty = new SimpleObjectProperty<>(
                converter.fromString(stringParameterProperty.getValue()));
        // Edits to either the typed parameter or its string form are copied to the other one
        // through the converter.
        Bindings.bindBidirectional(stringParameterProperty, resultProperty, converter);
        return resultProperty;
    }
}
