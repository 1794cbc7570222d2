/*
 * Provides a yes/no property type that stores its value as a MeasuringUnitValue and edits it with
 * a check box. It registers itself as a declarative-services component under IPropertyType.
 * Checking the box stores 1 in the "number / dimensionless" unit, and unchecking it stores 0. The
 * type takes no parameter, so the parameter converter, the parameter editor and both validators
 * return null.
 */
package de.selnenia.ewms.core.structure.propertytypes;

import de.selnenia.ewms.core.structure.IPropertyType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitValue;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.Validator;

import org.osgi.service.component.annotations.Component;

@Component(service = IPropertyType.class)
public class BooleanPropertyType implements IPropertyType<MeasuringUnitValue, Void>
{
    public static final String ID = "de.selnenia.ewms.core.structure.propertytypes.boolean";

    /**
     * Null passes through unchanged in both directions. Any other value is delegated to
     * MeasuringUnitValue's own toString and parse, so stored text round-trips through that format.
     */
    public static final StringConverter<MeasuringUnitValue> CONVERTER = new StringConverter<MeasuringUnitValue>()
    {
        @Override
        public String toString(final MeasuringUnitValue object)
        {
            if (object == null)
            {
                return null;
            }

            return object.toString();
        }

        @Override
        public MeasuringUnitValue fromString(final String string)
        {
            if (string == null)
            {
                return null;
            }

            return MeasuringUnitValue.parse(string);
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
        return "Boolean";
    }

    @Override
    public StringConverter<MeasuringUnitValue> getValueConverter()
    {
        return CONVERTER;
    }

    @Override
    public StringConverter<Void> getParameterConverter()
    {
        return null;
    }

    @Override
    public Node createValueEditor(final Property<MeasuringUnitValue> valueProperty, final Void parameter,
            final ObservableBooleanValue editableProperty)
    {
        final CheckBox checkBox = new CheckBox();
        // Bindings.not inverts the editable flag, so the box is disabled whenever editing is off.
        // Because the property is bound, it cannot be set directly later.
        checkBox.disableProperty().bind(Bindings.not(editableProperty));

        final MeasuringUnitValue val = valueProperty.getValue();

        // Only a stored number exactly equal to 1 shows as checked. A null value, 0, 0.5 or 2 all
        // show as unchecked.
        checkBox.setSelected(val != null && val.getValue() == 1);

        // The listener is attached after the initial selection, so that filling the box does not
        // write back to the property. From then on, each toggle replaces the property value with a
        // new object: checking gives 1 and unchecking gives 0.
        checkBox.selectedProperty().addListener((observable, oldValue, newValue) ->
        {
            final MeasuringUnitValue mv = new MeasuringUnitValue(MeasuringUnit.getMeasuringUnit("number / dimensionless"), newValue ? 1 : 0);

            valueProperty.setValue(mv);
        });

        return checkBox;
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
