/*
 * Provides a multi-line variant of the plain text property type: the same string values, edited in
 * a TextArea instead of a single-line field. It reuses TextPropertyType.CONVERTER, so stored
 * long-text values have exactly the same form as plain text values. The type takes no parameter
 * and has no validators.
 */
package de.selnenia.ewms.core.structure.propertytypes;

import de.selnenia.ewms.core.structure.IPropertyType;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.Validator;

import org.osgi.service.component.annotations.Component;

@Component(service = IPropertyType.class)
public class LongTextPropertyType implements IPropertyType<String, Void>
{
    public static final String ID = "de.selnenia.ewms.core.structure.propertytypes.longtext";

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "Long Text";
    }

    @Override
    public StringConverter<String> getValueConverter()
    {
        // Sharing the identity converter with TextPropertyType means a stored string reads back
        // the same under either type.
        return TextPropertyType.CONVERTER;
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
        final TextArea textArea = new TextArea();
        // The binding on the next line replaces this true value. Whether the area can be edited
        // then follows editableProperty alone.
        textArea.setEditable(true);
        textArea.editableProperty().bind(editableProperty);
        // The text is set before the listener is attached, so filling the area does not write the
        // value back.
        textArea.setText(valueProperty.getValue());

        // Every change to the text writes the full text into the property immediately.
        textArea.textProperty().addListener((observable, oldValue, newValue) ->
        {
            valueProperty.setValue(newValue);
        });

        return textArea;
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
