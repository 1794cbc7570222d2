/*
 * Shows one read-only value of a graph chart as a row with a name label, a right-aligned value and
 * a unit in brackets. The constructor lays out the row and calls updateValueView, which sets the
 * label and the explicitly chosen unit from the ObjectValue. updateValue then formats each new
 * reading and switches the row's style class to mark it as valid, invalid or missing. In realtime
 * mode, updateValue uses the realtime variable, unit and format when a realtime variable is set.
 * The static edit method runs ObjectValuePrefsDialog and copies all eight settings back when OK is
 * chosen.
 */
package de.selnenia.ewms.core.fx.graph;

import de.selnenia.ewms.core.graph.ObjectValue;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.DisplayUnitFormat;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitFormat;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.value.IVarValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

class ObjectValueView extends HBox {
    private final ObjectValue objectValue;

    private final Label label = new Label();
    private final Label value = new Label();
    private final Label unit = new Label();

    private final List<String> defaultStyleClasses;

    public ObjectValueView(ObjectValue objectValue) {
        super(5d);
        this.getStyleClass().add("object-value");

        this.objectValue = objectValue;

        // snapshot of the initial style classes, restored on every value update
        defaultStyleClasses = Collections.unmodifiableList(new ArrayList<>(getStyleClass()));

        setAlignment(Pos.CENTER_LEFT);

        // The inner box takes all spare width and right-aligns the value, which pushes the unit
        // label to the far right.
        HBox vc = new HBox(value);
        vc.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(vc, Priority.ALWAYS);
        this.getChildren().addAll(label, vc, unit);

        updateValueView();
    }

    /**
     * Requires a range variable, whose units are read without a null check. Example: with realtime
     * true and a realtime variable set but no realtime unit or format, the row uses that
     * variable's own unit together with the range format.
     */
    public void updateValue(IVarValue value, boolean realtime) {
        Variable variable = getObjectValue().getVariable();
        MeasuringUnit unit = getObjectValue().getMeasuringUnit() != null ? getObjectValue().getMeasuringUnit() : variable.getMeasuringUnit();
        MeasuringUnitFormat format = getObjectValue().getFormat();
        if (realtime && getObjectValue().getRealtimeVariable() != null) {
            variable = getObjectValue().getRealtimeVariable();
            unit = getObjectValue().getRealtimeMeasuringUnit() != null ? getObjectValue().getRealtimeMeasuringUnit() : variable.getMeasuringUnit();
            if (getObjectValue().getRealtimeFormat() != null)
                format = getObjectValue().getRealtimeFormat();
        }

        String label_name = getObjectValue().isHidePhysicalUnit() ? null : variable.getPhysicalUnit().getName();
        if (getObjectValue().getSuffix() != null && !getObjectValue().getSuffix().isEmpty())
            label_name = label_name == null ? getObjectValue().getSuffix() : String.format("%s_%s", label_name, getObjectValue().getSuffix());
        label.setText(label_name);

        final String current_style;
        // Finite values are formatted from the variable's unit into the display unit and styled by
        // their validity; NaN or infinity blank the text and use nan-value.
        if (Double.isFinite(value.getValue())) {
            current_style = (!value.isValid()? "invalid-value" : "valid-value");
            this.value.setText(unit.formatValue(value.getValue(), variable.getMeasuringUnit(), format, false));
        } else {
            current_style = "nan-value";
            this.value.setText(null);
        }

        // Rebuilding from the snapshot drops the previous state class. For example, a row marked
        // valid-value that then receives NaN ends with only object-value and nan-value. Any class
        // added since construction is dropped as well, and the set keeps no order.
        Set<String> classes = new HashSet<>(defaultStyleClasses);
        classes.add(current_style);
        this.getStyleClass().setAll(classes);

        String unit_text = unit != null ? String.format("[%s]", unit.getDisplayUnitText(DisplayUnitFormat.SIMPLE)) : null;
        this.unit.setText(unit_text);
    }

    /**
     * Returns true only on OK, after writing all dialog values onto objectValue. The dialog
     * constructor may already have replaced its variables with reloaded ones, even when the dialog
     * is cancelled.
     */
    public static boolean edit(Window window, StructureClass sc, ObjectValue objectValue) {
        ObjectValuePrefsDialog dlg = new ObjectValuePrefsDialog(window, sc, objectValue);
        ButtonType btn = dlg.showAndWait().get();
        if (btn.equals(ButtonType.OK)) {
            objectValue.setHidePhysicalUnit(dlg.isHidePhysicalUnit());
            objectValue.setSuffix(dlg.getSuffix());
            objectValue.setVariable(dlg.getVariable());
            objectValue.setMeasuringUnit(dlg.getMeasuringUnit());
            objectValue.setFormat(dlg.getFormat());
            objectValue.setRealtimeVariable(dlg.getRealtimeVariable());
            objectValue.setRealtimeMeasuringUnit(dlg.getRealtimeMeasuringUnit());
            objectValue.setRealtimeFormat(dlg.getRealtimeFormat());
            return true;
        }
        return false;
    }

    public ObjectValue getObjectValue() {
        return objectValue;
    }

    void updateValueView() {
        String label_name = null;
        if (!getObjectValue().isHidePhysicalUnit() && getObjectValue().getVariable() != null)
            label_name = getObjectValue().getVariable().getPhysicalUnit().getName();
        if (getObjectValue().getSuffix() != null && !getObjectValue().getSuffix().isEmpty())
            label_name = label_name == null ? getObjectValue().getSuffix() : new StringBuilder(label_name).append(" ").append(getObjectValue().getSuffix()).toString();
        label.setText(label_name);

        // Unlike updateValue, this shows only an explicitly chosen unit, with no fallback to the
        // variable's unit. When no unit is chosen, the unit label stays empty until updateValue
        // runs.
        MeasuringUnit unit = objectValue.getMeasuringUnit();
        String unitText = unit != null ? String.format("[%s]", unit.getDisplayUnitText(DisplayUnitFormat.SIMPLE)) : null;
        this.unit.setText(unitText);
    }
}
