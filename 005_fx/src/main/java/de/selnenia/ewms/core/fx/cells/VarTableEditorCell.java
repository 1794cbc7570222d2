/*
 * Provides the shared base for table cells that show a variable value as text and edit it through
 * a control created on first use. Values are stored in one measuring unit and shown in another.
 * formatTextCell converts the stored value to the display unit, and createIVarValue converts an
 * edited display number back. commitEdit can restore the table's editing position from
 * editingCell, which subclasses such as VarValueTableCell record when editing starts, so a commit
 * that arrives after the table has cleared its editing cell still goes through. canEdit combines
 * the checks on the cell, table, column and item, and subclasses use it to decide whether editing
 * may start.
 */
package de.selnenia.ewms.core.fx.cells;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnitFormats;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

/**
 * Abstract Base for Cells with Editor
 *
 * @param <S> Table Row
 * @param <E> Editor Type
 */
public abstract class VarTableEditorCell<S, E extends Control> extends TableCell<S, VarTableCellData> {
    protected E editor;

    /**
     * Set to true whenever a commit is attempted outside editing or goes through; subclasses read
     * a flag of this name to avoid committing twice in one edit.
     */
    protected boolean escapePressed = false;

    protected final MeasuringUnit valueMU;
    protected final MeasuringUnit displayMU;
    protected final MeasuringUnitFormat displayMUFormat;

    /**
     * Table position saved when editing started. commitEdit uses it once, to restore the table's
     * editing cell if the table has already cleared it.
     */
    protected TablePosition<S, ?> editingCell = null;

    /**
     * Holds the style classes present at construction plus the constructor's extra classes.
     * setStyleClass always starts from this list.
     */
    protected final List<String> defaultClasses = new LinkedList<>(getStyleClass());

    public VarTableEditorCell(MeasuringUnit valueUnit, MeasuringUnit displayUnit, MeasuringUnitFormat displayMUFormat, String... defaultClasses) {
        this.defaultClasses.addAll(Arrays.asList(defaultClasses));
        this.valueMU = valueUnit;
        this.displayMU = displayUnit;
        // A null format falls back to the table format.
        this.displayMUFormat = displayMUFormat != null ? displayMUFormat : MeasuringUnitFormats.TABLE;
    }

    @Override
    public void commitEdit(VarTableCellData newValue) {
        // Outside editing nothing is committed, but the edit is still marked as finished.
        if (!isEditing()) {
            escapePressed = true;
            return;
        }

        TableView<S> table = getTableView();
        TablePosition<S, ?> cell = null;
        if (table != null) {
            cell = table.getEditingCell();

            // If the table has no editing cell, the saved position is put back with table.edit so
            // that super.commitEdit has a position to report. The saved value is cleared so it is
            // used only once.
            if (cell == null && editingCell != null) {
                cell = editingCell;
                editingCell = null;
                table.edit(cell.getRow(), cell.getTableColumn());
            }
        }

        // With no table or no position, the new value is dropped and nothing is committed.
        if (cell != null) {
            escapePressed = true;
            super.commitEdit(newValue);
        }
    }

    /**
     * Converts the stored value from the value unit to the display unit and formats it with the
     * display format. A null value or NaN leaves the cell blank and removes its tooltip.
     */
    protected void formatTextCell(IVarValue varValue) {
        boolean boldFont = false;
        if (varValue != null && !Double.isNaN(varValue.getValue())) {
            double displayValue = displayMU.convert(varValue.getValue(), valueMU);
            setText(displayMU.getValueFormat(displayMUFormat).format(displayValue));
        } else {
            setText(null);
            setTooltip(null);
        }
        setStyle(boldFont ? "-fx-font-weight: bold;" : null);
    }

    /**
     * Builds the editor once and returns the same instance on later calls.
     */
    protected E getEditor() {
        if (editor == null) {
            editor = createEditor();
        }
        return editor;
    }

    protected abstract E createEditor();

    /**
     * Converts an edited display number back to the value unit and wraps it as a supplement value
     * stamped with the current epoch milliseconds. A null input gives a NaN value with source NaN,
     * which formatTextCell shows as blank.
     */
    protected IVarValue createIVarValue(Number displayValue) {
        if (displayValue == null) {
            return new VarValue(0L, Double.NaN, 0, ValueSource.NaN);
        }
        double value = valueMU.convert(displayValue.doubleValue(), displayMU);
        return new SupplementValue(0L, 0L, value, Instant.now().toEpochMilli(), 0);
    }

    /**
     * Replaces all style classes with the defaults plus classNames, so classes from an earlier
     * call do not pile up.
     */
    protected void setStyleClass(String... classNames) {
        List<String> defaultClasses = new LinkedList<>(this.defaultClasses);
        if (classNames != null) {
            for (String className : classNames)
                defaultClasses.add(className);
        }
        getStyleClass().setAll(defaultClasses);
    }

    /**
     * An item is editable only if the cell, the table and the column all allow editing, and the
     * item is a non-summary row whose instance has a supplement value strategy.
     */
    protected boolean isEditableItem() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return false;
        }

        if (getItem() == null || getItem().isSummary()) {
            return false;
        }
        if (getItem().getInstance() == null || getItem().getInstance().getSupplementValueStrategy() == null) {
            return false;
        }
        return true;
    }

    /**
     * Expects a non-null item. canEdit and updateItem only call this after isEditableItem has
     * passed.
     */
    protected boolean isLockedItem() {
        return getItem().isLockedCell();
    }

    protected boolean canEdit() {
        if (!isEditableItem() || isLockedItem()) {
            return false;
        }
        return true;
    }
}
