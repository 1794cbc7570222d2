/*
 * Shows a variable value as formatted text and edits it in a NumericField that works in the
 * display unit. startEdit fills the field with the converted stored value and records the table's
 * editing position. Pressing Enter, leaving the field, or cancelling with a changed value each
 * build a new VarTableCellData through createIVarValue and pass it to commitEdit. updateItem
 * chooses the text and style classes from the kind of object the cell data holds, and adds one of
 * locked, editable or readonly. This class's escapePressed flag stops cancelEdit from committing
 * when Escape or a failed read ended the edit.
 */
package de.selnenia.ewms.core.fx.cells;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.time.TimeIntervalStringValue;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ui.fx.controls.NumericField;

import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;

/**
 * TableCell with editable Value
 *
 * @param <S> Table Row
 */
public class VarValueTableCell<S> extends VarTableEditorCell<S, NumericField> {
    /**
     * Decides whether cancelEdit commits. startEdit resets it to false. In the editor, an Escape
     * press sets it to true and any other key press sets it back to false. cancelEdit sets it
     * before committing, so a change is committed at most once per edit.
     */
    protected boolean escapePressed = false;

    public VarValueTableCell(MeasuringUnit valueUnit, MeasuringUnit displayUnit, MeasuringUnitFormat displayMUFormat, String... defaultClasses) {
        super(valueUnit, displayUnit, displayMUFormat, defaultClasses);
    }

    @Override
    public void startEdit() {
        // Summary, locked and non-editable items never enter editing.
        if (!canEdit()) {
            return;
        }

        super.startEdit();
        // super.startEdit may decline, so the editor is only shown once the cell is actually
        // editing.
        if (isEditing()) {
            escapePressed = false;
            NumericField numberField = getEditor();
            numberField.setValue(toDisplayValue(getItem().getVarValue()));
            setTextFill(Color.BLACK);
            setText(null);
            setGraphic(numberField);
            // Selecting all the text lets typing replace the old value at once.
            numberField.selectAll();
            numberField.requestFocus();

            TableView<S> table = getTableView();
            if (table != null) {
                // Saved so that a later commit, for example from the focus listener, can restore
                // the editing position if the table has already cleared it.
                editingCell = table.getEditingCell();
            }
        }

    }

    @Override
    public void cancelEdit() {
        // A cancel that did not come from Escape still keeps a changed value. For example, if the
        // old value shows as 2.5 and the field holds 3.0, then 3.0 is converted back to the value
        // unit and committed.
        if (!escapePressed) {
            escapePressed = true;

            NumericField nf = getEditor();
            Double prevVal = toDisplayValue(getItem().getVarValue());
            Number newVal = nf.getValue();

            // Counts as a change when exactly one side is null or the two differ. Number.equals
            // compares class as well as value, and the field was built for Double.class.
            if (newVal == null && prevVal != null || newVal != null && prevVal == null || newVal != null && !newVal.equals(prevVal)) {
                IVarValue newItemVal = createIVarValue(newVal);
                commitEdit(new VarTableCellData(getItem().getInstance(), displayMU, displayMUFormat, newItemVal, getItem().isLockedCell()));
            }
        }

        // After either a commit or a plain cancel, the text view is rebuilt from the item and the
        // editor is removed.
        super.cancelEdit();
        formatTextCell(getItem().getVarValue());
        setGraphic(null);
    }

    /**
     * The stored value is in the value unit and is shown in the display unit. A missing var value
     * or NaN gives null, which leaves the field empty.
     */
    private Double toDisplayValue(IVarValue varValue) {
        return varValue != null && !Double.isNaN(varValue.getValue()) ? displayMU.convert(varValue.getValue(), valueMU) : null;
    }

    @Override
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

    @Override
    public void updateItem(VarTableCellData item, boolean empty) {
        super.updateItem(item, empty);

        // The collected classes are applied in a single setStyleClass call at the end, replacing
        // those left by the previous item.
        List<String> classes = new LinkedList<>();

        if (isEmpty()) {
            setText(null);
            setGraphic(null);
            classes.add("empty");
        } else {
            // A cell that is reused while editing keeps the editor and refreshes its value from
            // the new item.
            if (isEditing()) {
                setText(null);
                NumericField editor = getEditor();
                editor.setValue(toDisplayValue(item.getVarValue()));
                setGraphic(editor);
            } else {
                if (item != null && getItem().isSummary()) {
                    classes.add("summary");
                }
                if (item != null && item.getObject() != null) {
                    Object object = item.getObject();
                    // A var value gets the var-value class, plus invalid and supplement where they
                    // apply, and is shown through the unit conversion. A plain Number is shown
                    // with the format's default decimal pattern applied to
                    // item.getDisplayDoubleValue().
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
                        setText(object.toString());
                        classes.add("aggregation");
                    } else if (object instanceof Number) {
                        setText(displayMUFormat.getDefaultDecimalFormat().format(item.getDisplayDoubleValue()));
                        classes.add("number");
                    } else if (object instanceof TimeIntervalStringValue) {
                        TimeIntervalStringValue timeIntervalStringValue = (TimeIntervalStringValue) object;
                        setText(timeIntervalStringValue.getValue());
                        classes.add("text");
                    } else {
                        setText(object.toString());
                        classes.add("text");
                    }
                    // Classes supplied by the cell data are added after the class for the object
                    // type.
                    classes.addAll(item.getCellStyleClasses());
                } else {
                    classes.add("empty");
                    setText(null);
                }
                // Exactly one of readonly, locked or editable is added. locked applies only to
                // items that would otherwise be editable.
                classes.add(isEditableItem() ? (isLockedItem() ? "locked" : "editable") : "readonly");
                setGraphic(null);
            }
        }
        setStyleClass(classes.toArray(new String[0]));
    }

    @Override
    protected NumericField getEditor() {
        if (editor == null) {
            editor = createEditor();
        }
        return editor;
    }

    @Override
    protected NumericField createEditor() {
        // The field parses and shows numbers using the display unit's value format, the same
        // format the text view uses.
        NumericField numberField = new NumericField(Double.class, displayMU.getValueFormat(displayMUFormat));
        numberField.setShowAllFractionDigits(true);
        numberField.setOnAction(event -> {
            // Action events whose target is a Button are ignored, so only the field's own action
            // commits.
            if (event.getTarget() instanceof Button) {
                return;
            }
            try {
                Number value = numberField.getValue();
                IVarValue newItemVal = createIVarValue(value);
                commitEdit(new VarTableCellData(getItem().getInstance(), displayMU, displayMUFormat, newItemVal, getItem().isLockedCell()));
            } catch (Exception e) {
                escapePressed = true;
                cancelEdit();
            }
            // Focus goes back to the cell once the edit has ended.
            requestFocus();
        });
        // Every key press overwrites the flag, so it stays true only after Escape.
        numberField.setOnKeyPressed(t -> escapePressed = (t.getCode() == KeyCode.ESCAPE));
        numberField.setOnKeyReleased(t -> {
            // Cancelling on key release, after the press has set the flag, makes cancelEdit
            // discard the change. Consuming the event keeps the table from handling the same
            // Escape.
            if (t.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
                t.consume();
            }
        });
        numberField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // On focus loss, a changed value is committed as new cell data and an unchanged one is
            // committed as the current item. Either way, clicking elsewhere ends the edit through
            // commitEdit.
            if (oldValue && !newValue) {
                Double prevVal = toDisplayValue(getItem().getVarValue());
                Number newVal = numberField.getValue();
                if (newVal == null && prevVal != null || newVal != null && prevVal == null || newVal != null && !newVal.equals(prevVal)) {
                    IVarValue newItemVal = createIVarValue(newVal);
                    commitEdit(new VarTableCellData(getItem().getInstance(), displayMU, displayMUFormat, newItemVal, getItem().isLockedCell()));
                } else {
                    commitEdit(getItem());
                }
            }
        });
        return numberField;
    }
}
