/*
 * Provides the plain single-line text property type: string values, an identity converter and a
 * TextField editor. It takes no parameter and has no validators. LongTextPropertyType reuses its
 * CONVERTER.
 */
package de.selnenia.ewms.core.structure.propertytypes;

import de.selnenia.ewms.core.structure.IPropertyType;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.Validator;

import org.osgi.service.component.annotations.Component;

@Component(service = IPropertyType.class)
public class TextPropertyType implements IPropertyType<String, Void>
{
    public static final String ID = "de.selnenia.ewms.core.structure.propertytypes.text";

    /**
     * This is an identity converter, so null stays null and text is stored unchanged.
     * LongTextPropertyType relies on this same instance.
     */
    public static final StringConverter<String> CONVERTER = new StringConverter<String>()
    {
        @Override
        public String toString(final String object)
        {
            return object;
        }

        @Override
        public String fromString(final String string)
        {
            return string;
        }
    };

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "Text";
    }

    @Override
    public StringConverter<String> getValueConverter()
    {
        return CONVERTER;
    }

    @Override
    public StringConverter<Void> getParameterConverter()
    {
        return null;
    }

    @Override
    public Node createValueEditor(final Property<String> valueProperty, final Void parameter,
            final ObservableBooleanValue editableProperty)
    {
        final TextField textField = new TextField();
        // Binding editable, rather than disable, keeps the field enabled, so its text can still be
        // selected while editing is off.
        textField.editableProperty().bind(editableProperty);
        // The text is set before the listener is added, so the initial load does not write back to
        // the property.
        textField.setText(valueProperty.getValue());

        // Each change to the text writes the full new string into the property.
        textField.textProperty().addListener((observable, oldValue, newValue) ->
        {
            valueProperty.setValue(newValue);
        });

        return textField;
    }

    @Override
    public Node createParameterEditor(final Property<Void> parameterProperty)
    {
        return null;
    }

    @Override
    public Validator getValueValidator()
    {
        return null;
    }

    @Override
    public Validator getParameterValidator()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
