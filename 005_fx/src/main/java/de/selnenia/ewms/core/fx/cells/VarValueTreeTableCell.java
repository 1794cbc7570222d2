/*
 * Shows an IVarValue in a tree table as text. Valid values show the value with three decimals and
 * grouping, followed by the quality in parentheses, in black. Invalid values are shown in red and
 * also give the plausibility name, with NaN and the infinities written out as NaN, -∞ and +∞.
 */
package de.selnenia.ewms.core.fx.cells;

import de.selnenia.ewms.core.variable.value.IVarValue;

import java.text.DecimalFormat;

import javafx.scene.control.TreeTableCell;
import javafx.scene.paint.Color;

/**
 * TreeTableCell for IVarValue
 * @param <S> Table Row
 */
public class VarValueTreeTableCell<S> extends TreeTableCell<S, IVarValue> {


    /**
     * Shared by all cells. With this pattern, for example, 1234.5 formats as 1,234.500, where the
     * grouping and decimal symbols follow the default locale.
     */
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("###,###,###,##0.000");
    private static final DecimalFormat QUALITY_FORMAT = new DecimalFormat("0.0");


    @Override
    protected void updateItem(IVarValue item, boolean empty) {
        super.updateItem(item, empty);

        // Empty rows and null values clear both the text and the graphic, because cells are
        // reused.
        if (empty || item == null) {
            setGraphic(null);
            setText(null);
        } else {
            String text;
            if (item.isValid()) {
                text = String.format("%s (%s)", VALUE_FORMAT.format(item.getValue()), QUALITY_FORMAT.format(item.getQuality()));
                // The colour is reset for every valid item, since a reused cell may still be red.
                setTextFill(Color.BLACK);
            } else {
                String valueText;
                if (Double.isNaN(item.getValue())) {
                    valueText = "NaN";
                } else if (item.getValue() == Double.NEGATIVE_INFINITY) {
                    valueText = "-∞";
                } else if (item.getValue() == Double.POSITIVE_INFINITY) {
                    valueText = "+∞";
                    setTextFill(Color.RED);
                } else {
                    valueText = VALUE_FORMAT.format(item.getValue());
                }
                // For example, an invalid value of 2.0 with quality 0.5 reads 2.000 (0.5, followed
                // by the plausibility constant's name and a closing parenthesis.
                text = String.format("%s (%s, %s)", valueText, QUALITY_FORMAT.format(item.getQuality()), item.getPlausibility().name());
                setTextFill(Color.RED);
            }
            setText(text);
        }
    }
}
