/*
 * Provides a property type for numbers with a unit. The MeasuringUnitValueParameter parameter
 * chooses the unit and the number format. The value editor is a NumericField that formats with the
 * unit's DecimalFormat and shows the unit as a suffix. The parameter editor chains three combo
 * boxes: picking a physical unit fills the measuring-unit list, and picking a measuring unit or a
 * format rebuilds the parameter. Values are stored through MeasuringUnitValue's toString and
 * parse, and parameters through MeasuringUnitValueParameter.
 */
package de.selnenia.ewms.core.structure.propertytypes;

import de.selnenia.ewms.core.structure.IPropertyType;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.units.MeasuringUnitValue;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ui.fx.controls.NumericField;
import de.selnenia.ui.fx.validator.Validators;

import java.text.DecimalFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.Validator;

import org.osgi.service.component.annotations.Component;

@Component(service = IPropertyType.class)
public class MeasuringUnitValuePropertyType implements IPropertyType<MeasuringUnitValue, MeasuringUnitValueParameter>
{
    public static final String ID = "de.selnenia.ewms.core.structure.propertytypes.measuringunitvalue";

    /**
     * Unlike BooleanPropertyType's converter, this one also treats an empty string as null before
     * delegating to MeasuringUnitValue.parse.
     */
    public static final StringConverter<MeasuringUnitValue> VALUE_CONVERTER = new StringConverter<MeasuringUnitValue>()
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
            if (string == null || string.isEmpty())
            {
                return null;
            }

            return MeasuringUnitValue.parse(string);
        }
    };

    /**
     * Null or empty text gives null. Malformed text also gives null, because
     * MeasuringUnitValueParameter.parse swallows its own failures.
     */
    private static final StringConverter<MeasuringUnitValueParameter> PROPERTY_CONVERTER = new StringConverter<MeasuringUnitValueParameter>()
    {
        @Override
        public String toString(final MeasuringUnitValueParameter object)
        {
            if (object == null)
            {
                return null;
            }

            return object.toString();
        }

        @Override
        public MeasuringUnitValueParameter fromString(final String string)
        {
            if (string == null || string.isEmpty())
            {
                return null;
            }

            return MeasuringUnitValueParameter.parse(string);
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
        return "Measuring Unit Value";
    }

    @Override
    public StringConverter<MeasuringUnitValue> getValueConverter()
    {
        return VALUE_CONVERTER;
    }

    @Override
    public StringConverter<MeasuringUnitValueParameter> getParameterConverter()
    {
        return PROPERTY_CONVERTER;
    }

    @Override
    public Node createValueEditor(final Property<MeasuringUnitValue> valueProperty, final MeasuringUnitValueParameter parameter,
            final ObservableBooleanValue editableProperty)
    {
        // The parameter must be non-null, because it is dereferenced at once. The parameter
        // validator requires it to be non-empty.
        final MeasuringUnit measuringUnit = parameter.getMeasuringUnit();

        // Create formatter.
        final DecimalFormat df = (DecimalFormat) measuringUnit.getValueFormat(parameter.getValueFormat()).clone();

        // Get measuring unit suffix
        final String suffix = measuringUnit.getDisplayUnitText(DisplayUnitFormat.SIMPLE);

        // Create numeric field.
        final NumericField numericField = new NumericField(Double.class, df);
        numericField.setSuffixText(suffix);
        // The focus state is passed on each change: true while the field has focus, false once it
        // loses focus.
        numericField.focusedProperty()
                .addListener((observable, oldValue, newValue) -> numericField.setShowAllFractionDigits(newValue));
        numericField.editableProperty().bind(editableProperty);

        // When there is no stored value, the field starts empty.
        if (valueProperty.getValue() != null)
        {
            // Only the stored number is loaded, exactly as stored. It is not converted from the
            // stored value's unit into the parameter's unit.
            numericField.setValue(valueProperty.getValue().getValue());
        }

        // Clearing the field stores null. Any number is wrapped in the parameter's unit: typing
        // 2.5 with unit U stores a new MeasuringUnitValue(U, 2.5).
        numericField.valueProperty().addListener((observable, oldValue, newValue) ->
        {
            if (newValue == null)
            {
                valueProperty.setValue(null);
            }
            else
            {
                valueProperty.setValue(new MeasuringUnitValue(measuringUnit, newValue.doubleValue()));
            }
        });

        return numericField;
    }

    @Override
    public Node createParameterEditor(final Property<MeasuringUnitValueParameter> parameterProperty)
    {
        // The first box lists every registered physical unit and the third lists every format. The
        // second box starts empty and is filled from whichever physical unit is chosen.
        final ComboBox<PhysicalUnit> units = new ComboBox<>(FXCollections.observableArrayList(PhysicalUnitRegistry.getPhysicalUnits()));
        final ComboBox<MeasuringUnit> measuringUnits = new ComboBox<>();
        final ComboBox<MeasuringUnitFormat> measuringUnitFormats = new ComboBox<>(
                FXCollections.observableArrayList(MeasuringUnitFormats.getFormats()));

        // An existing parameter preselects all three boxes. This happens before any listener is
        // attached, so preselection does not rewrite the parameter.
        if (parameterProperty.getValue() != null)
        {
            final MeasuringUnit mu = parameterProperty.getValue().getMeasuringUnit();
            units.setValue(mu.getPhysicalUnit());
            measuringUnits.setItems(FXCollections.observableArrayList(mu.getPhysicalUnit().getMeasuringUnits()));
            measuringUnits.setValue(mu);
            measuringUnitFormats.setValue(parameterProperty.getValue().getValueFormat());
        }

        // Rebuilds the parameter from the current selections. With no measuring unit selected, the
        // parameter becomes null. A null format becomes SIMPLE through the
        // MeasuringUnitValueParameter constructor.
        final Runnable updatePropertyValue = () ->
        {
            final MeasuringUnit mu = measuringUnits.getValue();
            final MeasuringUnitFormat format = measuringUnitFormats.getValue();

            if (mu != null)
            {
                parameterProperty.setValue(new MeasuringUnitValueParameter(mu, format));
            }
            else
            {
                parameterProperty.setValue(null);
            }
        };

        // Choosing a physical unit only replaces the measuring-unit list; it does not call
        // updatePropertyValue itself.
        units.valueProperty().addListener((observable, oldValue, newValue) ->
        {
            measuringUnits.setItems(FXCollections.observableArrayList(newValue.getMeasuringUnits()));
        });

        measuringUnits.valueProperty().addListener((observable, oldValue, newValue) ->
        {
            updatePropertyValue.run();
        });

        measuringUnitFormats.valueProperty().addListener((observable, oldValue, newValue) ->
        {
            updatePropertyValue.run();
        });

        // The three boxes are stacked vertically with 3 pixels of spacing: physical unit,
        // measuring unit, then format.
        final VBox box = new VBox(3, units, measuringUnits, measuringUnitFormats);

        return box;
    }

    @Override
    public Validator getValueValidator()
    {
        return null;
    }

    @Override
    public Validator getParameterValidator()
    {
        // A parameter is required, since createValueEditor cannot work without a measuring unit.
        return Validators.createNotEmptyValidator("Measuring Unit must be not empty");
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
