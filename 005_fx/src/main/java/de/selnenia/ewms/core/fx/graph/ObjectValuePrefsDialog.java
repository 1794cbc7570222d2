/*
 * Modal dialog that edits an ObjectValue's display settings in a property sheet: label options, a
 * range variable with its unit and format, and a realtime variable with its own unit and format.
 * The constructor first reloads the object's variables and the structure class's variable list
 * within one transaction. It then seeds the properties from the object, builds the sheet items,
 * and wires listeners that refresh the unit choices and default prompts whenever a variable
 * changes. The getters only read the properties; ObjectValueView.edit copies them onto the
 * ObjectValue after OK. OK is enabled only while the sheet reports changes and no errors.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.graph.ObjectValue;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

class ObjectValuePrefsDialog extends Dialog<ButtonType> {

    /**
     * Each property backs one sheet item; the item writes user edits into it, and the matching
     * getter exposes the current value.
     */
    private final SimpleBooleanProperty hidePU = new SimpleBooleanProperty();
    private final SimpleStringProperty suffix = new SimpleStringProperty();
    private final SimpleObjectProperty<Variable> variable = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<MeasuringUnit> unit = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<MeasuringUnitFormat> format = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Variable> realtimeVariable = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<MeasuringUnit> realtimeUnit = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<MeasuringUnitFormat> realtimeFormat = new SimpleObjectProperty<>();

    /**
     * Bound to helper properties computed over all sheet items; together they drive the OK
     * button's disabled state.
     */
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    /**
     * The ChoicePropertyItem instances below are built from the raw type, which needs this
     * suppression.
     */
    @SuppressWarnings("unchecked")
    public ObjectValuePrefsDialog(Window window, StructureClass sc, ObjectValue objectValue) {
        initModality(Modality.WINDOW_MODAL);
        initOwner(window);

        Collection<Variable> variables;
        {
            // Replaces the stored variables with instances loaded by id in the same transaction as
            // the choice list, and does so on objectValue itself before any button is pressed.
            Transaction trx = Transactions.begin();
            try {
                if (objectValue.getVariable() != null)
                    objectValue.setVariable(VariableDAO.get(trx, objectValue.getVariable().getId()));

                if (objectValue.getRealtimeVariable() != null)
                    objectValue.setRealtimeVariable(VariableDAO.get(trx, objectValue.getRealtimeVariable().getId()));

                variables = Arrays.asList(StructureClassDAO.getAllVariables(trx, sc.getId()));
            } finally {
                // Runs in finally so the transaction is closed even when a DAO call throws.
                Transactions.close(trx);
            }
        }

        hidePU.set(objectValue.isHidePhysicalUnit());
        suffix.set(objectValue.getSuffix());
        variable.set(objectValue.getVariable());
        unit.set(objectValue.getMeasuringUnit());
        format.set(objectValue.getFormat());
        realtimeVariable.set(objectValue.getRealtimeVariable());
        realtimeUnit.set(objectValue.getRealtimeMeasuringUnit());
        realtimeFormat.set(objectValue.getRealtimeFormat());

        PropertySheet sheet = new PropertySheet();
        
        BooleanPropertyItem hideMUItem = new BooleanPropertyItem("Hide Physical Unit", hidePU);
        StringPropertyItem suffixItem = new StringPropertyItem("Suffix", suffix);

        ChoicePropertyItem<Variable> variableItem = new ChoicePropertyItem("Range\tVariable", variable, variables);
        // The range variable is mandatory: it cannot be set to null, and an empty value fails
        // validation, which through hasErrors keeps OK disabled.
        variableItem.setNullable(false);
        variableItem.setValidator(Validators.createNotEmptyValidator("Variable cannot be empty"));
        // Unit choices are the measuring units of the selected variable's physical unit, and are
        // empty when none is selected. A null unit means the variable's own unit, which the prompt
        // shows.
        ChoicePropertyItem<MeasuringUnit> unitItem = new ChoicePropertyItem("\t\tUnit", unit, getUnits(getVariable()));
        if (getVariable() != null)
            unitItem.setPromptText(String.format("Default: %s", getVariable().getMeasuringUnit()));

        ChoicePropertyItem<MeasuringUnitFormat> formatItem = new ChoicePropertyItem("\t\tFormat", format, MeasuringUnitFormats.getFormats());

        // No validator here, so a null realtime variable is allowed. The prompt names the range
        // variable because ObjectValueView.updateValue keeps using it when no realtime variable is
        // set.
        ChoicePropertyItem<Variable> realtimeVariableItem = new ChoicePropertyItem("Realtime\tVariable", realtimeVariable, variables);
        if (getVariable() != null)
            realtimeVariableItem.setPromptText(String.format("Default: %s", getVariable()));
        // Starts with no prompt even when a realtime variable is already set; only the realtime
        // variable listener sets one.
        ChoicePropertyItem<MeasuringUnit> realtimeUnitItem = new ChoicePropertyItem("\t\tUnit", realtimeUnit, getUnits(getRealtimeVariable()));
        ChoicePropertyItem<MeasuringUnitFormat> realtimeFormatItem = new ChoicePropertyItem("\t\tFormat", realtimeFormat, MeasuringUnitFormats.getFormats());

        // Recomputes the unit choices and both prompts whenever the range variable changes. For
        // example, switching to a variable of another physical unit offers that unit's measuring
        // units, and clearing it empties the choices and removes the prompts.
        variableItem.valueProperty().addListener(il -> {
            unitItem.setChoices(getUnits(getVariable()));
            if (getVariable() != null) {
                unitItem.setPromptText(String.format("Default: %s", getVariable().getMeasuringUnit()));
                realtimeVariableItem.setPromptText(String.format("Default: %s", getVariable()));
            } else {
                unitItem.setPromptText(null);
                realtimeVariableItem.setPromptText(null);
            }
        });

        // Same refresh for the realtime side. The realtime variable's own prompt is not touched
        // here, because it depends only on the range variable.
        realtimeVariableItem.valueProperty().addListener(il -> {
            realtimeUnitItem.setChoices(getUnits(getRealtimeVariable()));
            if (getRealtimeVariable() != null) {
                realtimeUnitItem.setPromptText(String.format("Default: %s", getRealtimeVariable().getMeasuringUnit()));
            } else {
                realtimeUnitItem.setPromptText(null);
            }
        });

        // This order defines the three groups on screen, and it is also the list that the change
        // and error helpers inspect, separators included.
        sheet.getItems().addAll(
                hideMUItem, suffixItem,
                new SeparatorItem(),
                variableItem, unitItem, formatItem,
                new SeparatorItem(),
                realtimeVariableItem, realtimeUnitItem, realtimeFormatItem);

        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

        getDialogPane().setPrefWidth(400d);
        getDialogPane().setPrefHeight(400d);
        getDialogPane().setContent(sheet);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK stays disabled until something changes and while any item reports an error.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.not(hasChanges).or(hasErrors));
    }

    /**
     * Returns an empty list for null, so a choice item never gets a null collection of choices.
     */
    private Collection<MeasuringUnit> getUnits(Variable var) {
        return var != null ? var.getPhysicalUnit().getMeasuringUnits() : Collections.emptyList();
    }

    public boolean isHidePhysicalUnit() {
        return hidePU.get();
    }

    public String getSuffix() {
        return suffix.get();
    }

    public Variable getVariable() {
        return variable.get();
    }

    public MeasuringUnit getMeasuringUnit() {
        return unit.get();
    }

    public MeasuringUnitFormat getFormat() {
        return format.get();
    }

    public Variable getRealtimeVariable() {
        return realtimeVariable.get();
    }

    public MeasuringUnit getRealtimeMeasuringUnit() {
        return realtimeUnit.get();
    }

    public MeasuringUnitFormat getRealtimeFormat() {
        return realtimeFormat.get();
    }
}
