/*
 * Provides a property type for LocaleText values, edited through a LocaleTextField. Values are
 * stored as the JSON produced by toJson and read back with LocaleText.tryParse. The type takes no
 * parameter and has no validators, so those methods return null.
 */
package de.selnenia.ewms.core.structure.propertytypes;

import de.selnenia.ewms.core.structure.IPropertyType;
import de.selnenia.ui.fx.controls.LocaleTextField;
import de.selnenia.ui.text.LocaleText;

import java.util.Locale;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.Validator;

import org.osgi.service.component.annotations.Component;

@Component(service = IPropertyType.class)
public class LocaleTextPropertyType implements IPropertyType<LocaleText, Void>
{
    public static final String ID = "de.selnenia.ewms.core.structure.propertytypes.localetext";

    /**
     * Null maps to null in both directions. Reading passes Locale.getDefault() to tryParse, so the
     * result of parsing the same string can depend on the default locale of the running JVM.
     */
    public static final StringConverter<LocaleText> CONVERTER = new StringConverter<LocaleText>()
    {
        @Override
        public String toString(final LocaleText object)
        {
            if (object == null)
            {
                return null;
            }

            return object.toJson();
        }

        @Override
        public LocaleText fromString(final String string)
        {
            if (string == null)
            {
                return null;
            }

            return LocaleText.tryParse(Locale.getDefault(), string);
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
        return "Locale Text";
    }

    @Override
    public StringConverter<LocaleText> getValueConverter()
    {
        return CONVERTER;
    }

    @Override
    public StringConverter<Void> getParameterConverter()
    {
        return null;
    }

    @Override
    public Node createValueEditor(final Property<LocaleText> valueProperty, final Void parameter,
            final ObservableBooleanValue editableProperty)
    {
        final LocaleTextField textField = new LocaleTextField();
        // Unlike the text-based types, this editor is disabled, not just made read-only, when
        // editing is off. It does so through an inverted binding.
        textField.disableProperty().bind(Bindings.not(editableProperty));
        // The stored value is loaded before the listener is added, so the initial load does not
        // echo back into the property.
        textField.setValue(valueProperty.getValue());
        textField.valueProperty().addListener((observable, oldValue, newValue) ->
        {
            // Each new LocaleText from the field replaces the property value directly, with no
            // conversion.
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
