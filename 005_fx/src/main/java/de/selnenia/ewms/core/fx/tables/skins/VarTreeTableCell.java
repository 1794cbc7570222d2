package de.selnenia.ewms.core.fx.tables.skins;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.controls.NumericField;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;

/**
 * <p>
 * This class defines a table cell containing a IVarValude.
 * </p>
 *
 * @param <S>
 *            type of the table rows
 */
public class VarTreeTableCell<S> extends TreeTableCell<S, VarTableCellData> {

    protected NumericField              numberField;

    /** If it's true and to override the escape button press */
    private boolean                     escapePressed        = false;

    /** Measuring unit of the value represented by this instance */
    private final MeasuringUnit         valueMU;
    /** Measuring unit to display the converted value */
    private final MeasuringUnit         displayMU;
    /** Format to display the converted value */
    private final MeasuringUnitFormat   displayMUFormat;

    /** Position of the editing cell in the table view */
    private TreeTablePosition<S, ?>     editingCell          = null;

    /**
     * <p>
     * Stores CSS classes that are common to all cells.
     * </p>
     */
    private final List<String>          defaultClasses = new LinkedList<String>(
            getStyleClass());

    /**
     * <p>
     * Creates a table cell for the specified column.
     * </p>
     *
     * @param column
     *            column, which contains this cell
     */
    public VarTreeTableCell(Column column) {
        super();

        this.valueMU = column.getResultValueMeasuringUnit();
        this.displayMU = column.getResultDisplayMeasuringUnit();
        // Without a column format, the TABLE format is used.
        this.displayMUFormat = (column.getMeasuringUnitFormat() != null ? column.getMeasuringUnitFormat() : MeasuringUnitFormats.TABLE);
    }

    /**
     * <p>
     * Creates a table cell for the specified measuring unit.
     * </p>
     *
     * @param valueUnit
     *            measuring unit in which the values are stored
     * @param displayUnit
     *            measuring unit of the displayed values
     */
    public VarTreeTableCell(MeasuringUnit valueUnit, MeasuringUnit displayUnit) {
        this(valueUnit, displayUnit, MeasuringUnitFormats.TABLE);
    }

    /**
     * <p>
     * Creates a table cell for the specified measuring unit.
     * </p>
     *
     * @param valueUnit
     *            measuring unit in which the values are stored
     * @param displayUnit
     *            measuring unit of the displayed values
     * @param displayMUFormat the format of the measuring unit for the cell
     */
    public VarTreeTableCell(MeasuringUnit valueUnit, MeasuringUnit displayUnit, MeasuringUnitFormat displayMUFormat) {
        super();
        this.valueMU = valueUnit;
        this.displayMU = displayUnit;
        this.displayMUFormat = (displayMUFormat != null ? displayMUFormat : MeasuringUnitFormats.TABLE);
    }

    /**
     * <p>
     * Starts the editing process for this table cell.
     * </p>
     *
     * @see javafx.scene.control.TreeTableCell#startEdit()
     */
    @Override
    public void startEdit() {

        if (!canEdit()) {
            return;
        }

        // super.startEdit() may refuse to enter edit mode, so the field is only set up when
        // isEditing() is true afterwards.
        super.startEdit();
        if (isEditing()) {
            // Discard escape press flag
            escapePressed = false;
            // Load current number field
            NumericField numberField = getNumberField();
            // Update it
            numberField.setValue(toDisplayValue(getItem().getVarValue()));
            setTextFill(Color.BLACK);
            setText(null);
            setGraphic(numberField);
            numberField.selectAll();
            numberField.requestFocus();

            // Store the current editing cell
            TreeTableView<S> table = getTreeTableView();
            if (table != null) {
                // Saved so commitEdit can recover the position if the table has already cleared
                // it.
                editingCell = table.getEditingCell();
            }
        }
    }

    /**
     * @see javafx.scene.control.TreeTableCell#commitEdit(java.lang.Object)
     */
    @Override
    public void commitEdit(VarTableCellData newValue) {
        // Outside an edit this only arms escapePressed, so a following cancelEdit() skips the
        // change check and does not commit again.
        if (!isEditing()) {
            // Tell the cancelEdit()-method that commit was done
            escapePressed = true;
            return;
        }
        TreeTableView<S> table = getTreeTableView();
        TreeTablePosition<S, ?> cell = null;
        if (table != null) {
            // Get the cell from JavaFX TreeTableView
            cell = table.getEditingCell();
            // If cell is null, then recover editing cell
            if (cell == null && editingCell != null) {
                // Recover it
                cell = editingCell;
                // Reset reference
                editingCell = null;
                // Call edit method
                table.edit(cell.getRow(), cell.getTableColumn());
            }
        }

        // Check if cell has been located
        if (cell != null) {
            // Tell the cancelEdit()-method that commit was done
            escapePressed = true;
            // Commit value
            super.commitEdit(newValue);
        }
    }

    /**
     * @see javafx.scene.control.Cell#cancelEdit()
     */
    @Override
    public void cancelEdit() {
        if (!escapePressed) {
            // Discard edit status
            escapePressed = true;

            // Read settings
            NumericField nf = getNumberField();
            // Previous value converted into display units: a missing var value and a NaN value both count as
            // null, so clearing an empty cell is not treated as a change.
            Double prevVal = toDisplayValue(getItem().getVarValue());
            Number newVal = nf.getValue();

            // Values differ when... one is null and the other is not, or values are different
            if ((newVal == null && prevVal != null) || (newVal != null && prevVal == null) || (newVal != null && !newVal.equals(prevVal))) {
                // Create new item with new value
                IVarValue newItemVal = createIVarValue(newVal);

                // Generate data item for table cell
                commitEdit(new VarTableCellData(getItem().getInstance(), displayMU, displayMUFormat, newItemVal, getItem().isLockedCell()));
            }
        }

        // This runs for every cancel, including after a commit, so the cell always goes back to
        // formatted text without the editor.
        super.cancelEdit();

        // Reset format (show value transformed)
        formatTextCell(this.getItem().getVarValue());

        // Disable NumericField
        setGraphic(null);
    }

    /**
     * <p>
     * Formats the text cell with the default layout.
     * </p>
     *
     * @param varValue IVarValue to be formatted
     */
    /**
     * Stored values are converted from valueMU into displayMU for editing; NaN or a missing var
     * value gives null, which shows an empty field.
     */
    private Double toDisplayValue(IVarValue varValue) {
        return (varValue != null && !Double.isNaN(varValue.getValue()) ? Double.valueOf(displayMU.convert(varValue.getValue(), valueMU)) : null);
    }

    private void formatTextCell(IVarValue varValue) {
        boolean boldFont = false;

        // NaN and missing values show no text and no tooltip.
        if (varValue != null && !Double.isNaN(varValue.getValue())) {
            double displayValue = displayMU.convert(varValue.getValue(), valueMU);
            String valueText = displayMU.getValueFormat(displayMUFormat).format(displayValue);
            this.setText(valueText);
            this.setTooltip(new Tooltip(createTooltipText(varValue, valueText)));
        }
        else {
            this.setText(null);
            this.setTooltip(null);
        }

        // boldFont is never set to true here, so any inline style is always cleared.
        this.setStyle(boldFont ? "-fx-font-weight: bold;" : null);
    }

    /***
     * <p>
     * Creates the content of a tooltip for a variable value cell.
     * </p>
     *
     * @param value IVarValue to be formatted
     * @param valuetext Formatted text
     * @return content of the tooltip
     */
    private String createTooltipText(IVarValue value, String valuetext) {
        StringBuilder txt = new StringBuilder();
        txt.append(String.format("Type:\t\t\t%s\r\n", value.getClass().getSimpleName()));
        if(value instanceof IStoredVarValue) {
            IStoredVarValue storedValue = (IStoredVarValue)value;
            // Only stored values have a start timestamp. Timestamps are epoch milliseconds shown
            // in the system default zone.
            txt.append(String.format("Start Timestamp:\t%s\r\n", TimeFormatType.DateTimeHMsMs.format(Instant.ofEpochMilli(storedValue.getStartTimestamp()).atZone(ZoneOffset.systemDefault()))));
        }
        txt.append(String.format("End Timestamp:\t%s\r\n", TimeFormatType.DateTimeHMsMs.format(Instant.ofEpochMilli(value.getEndTimestamp()).atZone(ZoneOffset.systemDefault()))));
        txt.append(String.format("Value:\t\t\t%s\r\n", valuetext));
        txt.append(String.format("Quality:\t\t\t%.2f", value.getQuality()));

        return txt.toString();
    }

    /**
     * <p>
     * Updates the item represented by this table cell.
     * </p>
     *
     * @see javafx.scene.control.TreeTableCell#updateItem(java.lang.Object, boolean)
     */
    @Override
    public void updateItem(VarTableCellData item, boolean empty) {
        super.updateItem(item, empty);

        List<String> classes = new LinkedList<String>();

        // Empty cells get only the default style classes.
        if (this.isEmpty()) {
            this.setText(null);
            this.setGraphic(null);

        } else {
            if (this.isEditing()) {
                this.setText(null);
                NumericField nf = getNumberField();
                // While editing, the stored value is shown in displayMU as in startEdit().
                nf.setValue(toDisplayValue(item.getVarValue()));
                this.setGraphic(nf);

            } else {
                // A row with no object is given the "empty" class, and this check does not look at
                // the var value.
                if ((item != null) && (item.getObject() != null)) {

                    if (getItem().isSummary()) {
                        classes.add("summary");
                    }

                    // The var value takes precedence; the plain object is shown only when there is
                    // no var value.
                    Object object = item.getVarValue();
                    if (object == null) {
                        object = item.getObject();
                    }

                    setTooltip(null);

                    if (object instanceof IVarValue) {
                        classes.add("var-value");

                        IVarValue val = (IVarValue) object;
                        if (!val.isValid()) {
                            classes.add("invalid");
                        }
                        if (val instanceof SupplementValue) {
                            classes.add("supplement");
                        }

                        formatTextCell(val);

                    } else if (object instanceof Aggregation) {
                        this.setText(object.toString());
                        classes.add("aggregation");

                    } else if (object instanceof Number) {
                        Number number = (Number) object;
                        // Numbers are shown truncated to an integer, e.g. 3.9 shows as "3".
                        this.setText(Integer.toString(number.intValue()));
                        classes.add("number");

                    } else {
                        this.setText(object.toString());
                        classes.add("text");
                    }

                } else {
                    classes.add("empty");
                    this.setText(null);
                }

                // Exactly one of "locked", "editable" or "readonly" is added. Locked only applies
                // to cells that would otherwise be editable.
                classes.add((isEditableItem() ?
                                (isLockedItem() ?
                                    "locked" :
                                    "editable")
                         :  "readonly" ));
                this.setGraphic(null);
            }
        }

        // Set all CSS classes on this cell
        setStyleClass(classes.toArray(new String[0]));
    }

    /**
     * <p>
     * getter method for the NumericField
     * </p>
     *
     * @return NumericField
     */
    protected NumericField getNumberField() {
        // The field is created lazily once and then reused for every edit of this cell.
        if (numberField == null) {
            numberField = createNumericField();
        }
        return numberField;
    }

    /**
     * <p>
     * Creates the numeric field.
     * </p>
     *
     * @return numberfield
     */
    @SuppressWarnings("unchecked")
    protected NumericField createNumericField() {

        // The field uses the display unit's format, so the values it returns are in displayMU.
        NumericField numberField =  new NumericField(Double.class, displayMU.getValueFormat(displayMUFormat));

        // Display all fraction digits to represent correctly the value
        numberField.setShowAllFractionDigits(true);

        // ENTER key
        numberField.setOnAction((event) -> {
            // Action events from buttons inside the field are ignored; only ENTER in the text
            // commits.
            if (event.getTarget() instanceof Button) {
                return;
            }
            try {
                // Read current value
                Number value = numberField.getValue();

                // Create the new item
                IVarValue newItemVal = createIVarValue(value);

                // Generate data item for table cell
                commitEdit(new VarTableCellData(getItem().getInstance(), displayMU, displayMUFormat, newItemVal, getItem().isLockedCell()));

            } catch (Exception e) {
                // Revert back to the previous value
                escapePressed = true;
                // On any failure, escapePressed is set so cancelEdit() drops the input instead of
                // committing it.
                cancelEdit();
            }
            // Give back focus to the cell
            requestFocus();
        });

        // ESC key press
        numberField.setOnKeyPressed((event) -> {
            // Discard value on cancel
            escapePressed = (event.getCode() == KeyCode.ESCAPE);
        });
        // The flag is set on key press and the cancel happens on release. Any other key resets the
        // flag, so a later focus loss still commits.
        numberField.setOnKeyReleased((event) -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
                // Prevent parent container to manage this key code
                event.consume();
            }
        });

        // Loss focus event
        numberField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            // Runs only on the transition from focused to unfocused.
            if (oldValue && !newValue) {

                // Read current values of the numeric field and the item
                Double prevVal = toDisplayValue(getItem().getVarValue());
                Number newVal = numberField.getValue();

                // Values differ when... one is null and the other is not, or values are different
                if ((newVal == null && prevVal != null) || (newVal != null && prevVal == null) || (newVal != null && !newVal.equals(prevVal))) {

                    // Create the new item
                    IVarValue newItemVal = createIVarValue(newVal);

                    // Generate data item for table cell
                    commitEdit(new VarTableCellData(getItem().getInstance(), displayMU, displayMUFormat, newItemVal, getItem().isLockedCell()));

                } else {
                    // When nothing changed, the current item is committed again, which ends the
                    // edit without creating a new value.
                    commitEdit(getItem());
                }
            }
        });

        return numberField;
    }

    /**
     * <p>
     * Creates a IVarValue that contains the displayValue.
     * </p>
     *
     * @param displayValue value to be managed
     * @return IVarValue
     */
    protected IVarValue createIVarValue(Number displayValue) {
        // A null input becomes a NaN value with source NaN, which clears the cell.
        if (displayValue == null) {
            // Create new item with no value
            return new VarValue(0, Double.NaN, 0.0, ValueSource.NaN);

        } else {
            // Convert value
            double value = valueMU.convert(displayValue.doubleValue(), displayMU);

            // Create new item with new value as supplement value
            return new SupplementValue(0, 0, value, Instant.now().toEpochMilli(), 0);
        }
    }

    // -------------------------------------------------------------------------------
    // Permissions and CSS classes when updating cell
    // -------------------------------------------------------------------------------

    /**
     * <p>
     * Sets specified style classes to this cell.
     * Default classes will be added to the cell also.
     * </p>
     *
     * @param classNames names of the additional classes
     */
    private void setStyleClass(String... classNames) {
        // A copy of the classes captured at construction, so repeated calls do not pile up
        // classes.
        List<String> defaultClasses = new LinkedList<String>(this.defaultClasses);
        if (classNames != null) {
            for (String className : classNames) {
                defaultClasses.add(className);
            }
        }
        this.getStyleClass().setAll(defaultClasses);
    }

    /**
     * <p>
     * Returns true if the item represented by this cell is editable.
     * </p>
     *
     * @return true, if editable
     */
    private boolean isEditableItem() {
        // Every level must allow editing: the cell, the table and the column. Items that are
        // summaries, or that lack an instance or a supplement value strategy, are never editable.
        if (!isEditable()) {
            return false;
        } else if (!getTreeTableView().isEditable()) {
            return false;
        } else if (!getTableColumn().isEditable()) {
            return false;
        } else if ((getItem() == null) || (getItem().isSummary()) || (getItem().getInstance() == null)
                || (getItem().getInstance().getSupplementValueStrategy() == null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * <p>
     * Returns true if the item is locked/not-editable.
     * </p>
     *
     * @return true if the data item is disabled
     */
    private boolean isLockedItem() {
        // Assumes a non-null item; callers check editability first.
        return getItem().isLockedCell();
    }

    /**
     * <p>
     * Returns true if this cell can be edited
     * </p>
     *
     * @return editable status
     */
    private boolean canEdit() {
        // Editable item
        if (!isEditableItem()) {
            return false;
        }
        // Not a locked item
        if (isLockedItem()) {
            return false;
        }

        return true;
    }

}
