/*
 * Enumerates the ways a table column's value can be rendered, giving each constant a sort position
 * for ComparableEnum ordering and a readable label through toString().
 */
package de.selnenia.ewms.core.tables;

import de.selnenia.ui.model.ComparableEnum;

public enum ColumnValueRenderingType implements ComparableEnum {

    Auto,

    VarValue,
    VarQuality,
    CheckBoxBoolVarValue,
    ChoiceValue,
    CheckBoxSwitchBoolVarValue;

    /**
     * Sort positions do not follow declaration order: CheckBoxSwitchBoolVarValue is declared last
     * but sorts at 4, ahead of ChoiceValue at 5.
     */
    public int getSortOrder() {
        return switch (this) {
            case Auto ->
                0;
            case VarValue ->
                1;
            case VarQuality ->
                2;
            case CheckBoxBoolVarValue ->
                3;
            case CheckBoxSwitchBoolVarValue ->
                4;
            case ChoiceValue ->
                5;
            default ->
                Integer.MAX_VALUE;
        };
    }

    @Override
    public String toString() {
        // Returns a descriptive label for display instead of the constant name, for example "Value
        // Number" for VarValue.
        return switch (this) {
            case Auto ->
                "Auto";
            case VarValue ->
                "Value Number";
            case VarQuality ->
                "Value Quality Number";
            case CheckBoxBoolVarValue ->
                "Check Box (intermediate)";
            case CheckBoxSwitchBoolVarValue ->
                "Switch Box (MacOS Style)";
            case ChoiceValue ->
                "Value Choice (Drop-Down ComboBox)";
            default ->
                this.toString();
        };
    }

}
