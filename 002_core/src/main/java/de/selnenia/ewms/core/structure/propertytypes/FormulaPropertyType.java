/*
 * Provides a property type whose value is raw formula text, edited in a multi-line TextArea. The
 * value converter passes strings through unchanged. The value validator accepts a formula only if
 * FormulaInterpreter can build a node tree from it. The type takes no parameter, so its parameter
 * converter, parameter editor and parameter validator return null.
 */
package de.selnenia.ewms.core.structure.propertytypes;

import de.selnenia.ewms.core.structure.IPropertyType;
import de.selnenia.ewms.core.variable.calculated.FormulaInterpreter;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ui.fx.validator.Validators;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.util.StringConverter;

import jidefx.scene.control.validation.Validator;

import org.osgi.service.component.annotations.Component;

@Component(service = IPropertyType.class)
public class FormulaPropertyType implements IPropertyType<String, Void>
{
    public static final String ID = "de.selnenia.ewms.core.structure.propertytypes.formula";

    /**
     * This is an identity converter: the stored text is the formula exactly as typed, and null
     * stays null.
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
        return "Formula";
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
        final TextArea textArea = new TextArea();
        // The setEditable(true) call has no lasting effect, because the binding on the next line
        // takes over. From then on, the editableProperty argument alone decides whether the text
        // can be edited.
        textArea.setEditable(true);
        textArea.editableProperty().bind(editableProperty);
        // The initial text is set before the listener is attached, so loading the value does not
        // write it back.
        textArea.setText(valueProperty.getValue());

        // Every change to the text, down to a single keystroke, pushes the whole text into the
        // property. The property therefore also receives incomplete formulas, and the validator is
        // what flags them.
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
        // A null, empty or whitespace-only formula counts as valid, so a blank formula is allowed.
        // Any other text is valid only when the interpreter returns a node tree for it.
        return Validators.createValidator(((observable, oldValue, newValue) ->
        {
            // Check if formula can be parsed as node tree.
            if(newValue == null || newValue.toString().trim().isEmpty())
            {
                return true;
            }

            @SuppressWarnings("deprecation")
            final FormulaNode formula = FormulaInterpreter.getOperationTreeDeprecated(newValue.toString());
            // A null tree means the text could not be parsed, so the validator reports the "Cannot
            // parse formula" message.
            if(formula == null) return false;

            return true;
        }),
        "Cannot parse formula");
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
