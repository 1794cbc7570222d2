/*
 * Modal dialog for editing how an ObjectInputValue is shown: whether the physical unit is hidden,
 * a suffix, the variable, its measuring unit and a format. In one transaction, the constructor
 * reloads the value's variable by id, storing it back on the value, and fetches all variables of
 * the structure class. It then copies the current settings into properties bound to PropertySheet
 * items. The unit choices follow the selected variable, and OK is enabled only when something
 * changed and no item reports an error. The caller reads the chosen settings through the getters
 * after the dialog closes.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.graph.ObjectInputValue;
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

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

class ObjectInputValuePrefsDialog extends Dialog<ButtonType> {

    /**
     * Each property is edited by one sheet item and read back by the getter of the same meaning.
     */
    private final SimpleBooleanProperty hidePU = new SimpleBooleanProperty();
    private final SimpleStringProperty suffix = new SimpleStringProperty();

    private final SimpleObjectProperty<Variable> variable = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<MeasuringUnit> unit = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<MeasuringUnitFormat> format = new SimpleObjectProperty<>();

    /**
     * Bound to helper properties that span all sheet items, and together they drive whether OK is
     * enabled.
     */
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    public ObjectInputValuePrefsDialog(final Window window, final StructureClass structureClass,
            final ObjectInputValue objectValue) {

        this.initModality(Modality.WINDOW_MODAL);
        this.initOwner(window);

        final Collection<Variable> variables;
        // Closed in the finally block even when a DAO call throws, in which case the exception
        // leaves the constructor.
        Transaction trx = Transactions.begin();

        try {
            // The freshly loaded variable replaces the one on the value, so the unit choices come
            // from the loaded variable's physical unit.
            if (objectValue.getVariable() != null) {
                objectValue.setVariable(VariableDAO.get(trx, objectValue.getVariable().getId()));
            }
            // Arrays.asList gives a fixed-size list backed by the fetched array.
            variables = Arrays.asList(StructureClassDAO.getAllVariables(trx, structureClass.getId()));

        } finally {
            Transactions.close(trx);
        }

        this.hidePU.set(objectValue.isHidePhysicalUnit());
        this.suffix.set(objectValue.getSuffix());

        this.variable.set(objectValue.getVariable());
        this.unit.set(objectValue.getMeasuringUnit());
        this.format.set(objectValue.getFormat());

        final PropertySheet sheet = new PropertySheet();

        final BooleanPropertyItem hideMUItem = new BooleanPropertyItem("Hide Physical Unit", hidePU); //$NON-NLS-1$
        final StringPropertyItem suffixItem = new StringPropertyItem("Suffix", suffix);

        final ChoicePropertyItem<Variable> variableItem = new ChoicePropertyItem<>("Range\tVariable", variable, variables); //$NON-NLS-1$
        // A null choice is rejected and the validator reports an error, which keeps OK disabled
        // until a variable is chosen.
        variableItem.setNullable(false);
        variableItem.setValidator(Validators.createNotEmptyValidator("Variable cannot be empty")); //$NON-NLS-1$
        // The unit choices come from the variable selected at open time and are empty when none is
        // set; the prompt shows that variable's default unit.
        final ChoicePropertyItem<MeasuringUnit> unitItem =
                new ChoicePropertyItem<>("\t\tUnit", unit, this.getUnits(this.getVariable())); //$NON-NLS-1$
        if (this.getVariable() != null) unitItem.setPromptText(String.format("Default: %s", this.getVariable().getMeasuringUnit())); //$NON-NLS-1$
        final ChoicePropertyItem<MeasuringUnitFormat> formatItem =
                new ChoicePropertyItem<>("\t\tFormat", format, MeasuringUnitFormats.getFormats()); //$NON-NLS-1$

        // MU muss gesetzt werden wenn sich die Variable ändert, weil die alte MU möglicherweise für die neue Variable
        // nicht mehr zulässig ist
        variableItem.valueProperty().addListener((InvalidationListener) il -> {

            // When the variable is cleared, the choices become empty and the prompt text is
            // removed.
            unitItem.setChoices(this.getUnits(this.getVariable()));
            if (this.getVariable() != null) unitItem.setPromptText(String.format("Default: %s", this.getVariable().getMeasuringUnit())); //$NON-NLS-1$
            else unitItem.setPromptText(null);
        });

        sheet.getItems().addAll(hideMUItem, suffixItem, new SeparatorItem(), variableItem, unitItem, formatItem);

        this.hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        this.hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

        this.getDialogPane().setPrefWidth(400);
        this.getDialogPane().setPrefHeight(400);
        this.getDialogPane().setContent(sheet);
        this.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        // OK stays disabled until some item changes. It is also disabled while any item has
        // errors.
        this.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
        .bind(Bindings.not(this.hasChanges).or(this.hasErrors));
    }

    /**
     * Gives the measuring units of the variable's physical unit, or an empty list for null.
     */
    private Collection<MeasuringUnit> getUnits(final Variable var) {

        return var != null ? var.getPhysicalUnit().getMeasuringUnits() : Collections.emptyList();
    }

    /**
     * Like the other getters, this reflects whatever the sheet holds when it is called, whichever
     * button closed the dialog.
     */
    public boolean isHidePhysicalUnit() {

        return this.hidePU.get();
    }

    public String getSuffix() {

        return this.suffix.get();
    }

    public Variable getVariable() {

        return this.variable.get();
    }

    public MeasuringUnit getMeasuringUnit() {

        return this.unit.get();
    }

    public MeasuringUnitFormat getFormat() {

        return this.format.get();
    }
}
