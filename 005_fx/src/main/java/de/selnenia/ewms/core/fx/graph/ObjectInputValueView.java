/*
 * Shows one editable input value of a graph chart as a label plus a numeric field, and converts
 * edits back into the variable's own unit before reporting them. The constructor builds the row
 * and calls updateInputValueView, which sets the label, the unit suffix and the number format from
 * the ObjectInputValue settings. updateValue pushes a new variable value into the field, converted
 * to the chosen display unit. Edits reach the outside only through the callback given to
 * setInputValueChangedCallback, so edits made before it is set are dropped. The static edit method
 * opens the preferences dialog and copies its results onto the ObjectInputValue when OK is chosen.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.graph.ObjectInputValue;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.fx.controls.NumericField;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

class ObjectInputValueView extends HBox {
    private final ObjectInputValue objectInputValue;

    private final Label label = new Label();
    /**
     * Parses and shows doubles with the NumberFormats.F0_000 pattern until updateInputValueView
     * replaces it, which happens only when the ObjectInputValue has a format.
     */
    private final NumericField editor = new NumericField(Double.class, NumberFormats.F0_000);

    private GraphChartView.InputValueChangedCallback inputValueChangedCallback;

    public ObjectInputValueView(ObjectInputValue objectInputValue) {
        super(5d);
        this.getStyleClass().add("object-value");

        this.objectInputValue = objectInputValue;

        editor.setSuffixOrientation(NumericField.SuffixOrientation.Right);
        editor.setMinWidth(60);
        editor.setPrefWidth(60);
        // A null field value, such as a cleared field, is never reported, and nothing is reported
        // while no callback is set.
        editor.valueProperty().addListener((observable, old_value, new_value) -> {
            if (inputValueChangedCallback != null) {
                if ((Number)new_value != null) {
                    double value = ((Number)new_value).doubleValue();
                    // convert from the displayed unit back to the variable's unit
                    if (objectInputValue.getMeasuringUnit() != null)
                        value = objectInputValue.getVariable().getMeasuringUnit().convert(value, objectInputValue.getMeasuringUnit());
                    inputValueChangedCallback.onEdit(objectInputValue, value);
                }
            }
        });

        setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(editor, Priority.ALWAYS);
        this.getChildren().addAll(label, editor);

        updateInputValueView();
    }

    /**
     * Requires a variable on objectInputValue, because its physical and measuring units are read
     * without a null check. The label joins name and suffix with an underscore, e.g. physical unit
     * Pressure with suffix in gives Pressure_in, whereas updateInputValueView joins them with a
     * space.
     */
    public void updateValue(IVarValue value) {
        Variable variable = objectInputValue.getVariable();
        MeasuringUnit unit = objectInputValue.getMeasuringUnit() != null ? objectInputValue.getMeasuringUnit() : variable.getMeasuringUnit();

        String label_name = objectInputValue.isHidePhysicalUnit() ? null : variable.getPhysicalUnit().getName();
        if (objectInputValue.getSuffix() != null && !objectInputValue.getSuffix().isEmpty())
            label_name = label_name == null ? objectInputValue.getSuffix() : String.format("%s_%s", label_name, objectInputValue.getSuffix());
        label.setText(label_name);

        // NaN and infinite values clear the field instead of being converted. Finite values go
        // from the variable's unit into the display unit, the reverse of the conversion in the
        // edit listener.
        if (Double.isFinite(value.getValue())) {
            editor.setValue(unit.convert(value.getValue(), variable.getMeasuringUnit()));
        } else {
            editor.setValue(null);
        }
    }

    void setInputValueChangedCallback(GraphChartView.InputValueChangedCallback inputValueChangedCallback) {
        this.inputValueChangedCallback = inputValueChangedCallback;
    }

    /**
     * Returns true only when OK is chosen, after copying the five dialog settings onto
     * objectInputValue; with any other button this method leaves the object unchanged.
     */
    public static boolean edit(Window window, StructureClass sc, ObjectInputValue objectInputValue) {
        ObjectInputValuePrefsDialog dlg = new ObjectInputValuePrefsDialog(window, sc, objectInputValue);
        ButtonType btn = dlg.showAndWait().get();
        if (btn.equals(ButtonType.OK)) {
            objectInputValue.setHidePhysicalUnit(dlg.isHidePhysicalUnit());
            objectInputValue.setSuffix(dlg.getSuffix());
            objectInputValue.setVariable(dlg.getVariable());
            objectInputValue.setMeasuringUnit(dlg.getMeasuringUnit());
            objectInputValue.setFormat(dlg.getFormat());
            return true;
        }
        return false;
    }

    public ObjectInputValue getObjectInputValue() {
        return objectInputValue;
    }

    void updateInputValueView() {
        String label_name = null;
        if (!objectInputValue.isHidePhysicalUnit() && objectInputValue.getVariable() != null)
            label_name = objectInputValue.getVariable().getPhysicalUnit().getName();
        if (objectInputValue.getSuffix() != null && !objectInputValue.getSuffix().isEmpty())
            label_name = label_name == null ? objectInputValue.getSuffix() : new StringBuilder(label_name).append(" ").append(objectInputValue.getSuffix()).toString();
        label.setText(label_name);

        // Like the label above, this falls back to the variable's unit only when a variable is
        // set; with neither a variable nor an explicit unit no suffix is shown.
        MeasuringUnit unit = objectInputValue.getMeasuringUnit() != null ? objectInputValue.getMeasuringUnit() : objectInputValue.getVariable() != null ? objectInputValue.getVariable().getMeasuringUnit() : null;
        String unit_text = unit != null ? String.format("[%s]", unit.getDisplayUnitText(DisplayUnitFormat.SIMPLE)) : null;
        editor.setSuffixText(unit_text);

        // Without a format the field keeps the format it already had, so removing the format does
        // not switch it back to F0_000.
        if (objectInputValue.getFormat() != null)
            editor.setFormat(objectInputValue.getFormat().getDefaultDecimalFormat());
    }
}
