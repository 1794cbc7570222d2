/*
 * Wraps a predefined measuring unit for display in the navigation tree. It shows the wrapped
 * definition's text and, as graphic, its short display unit in bold italic grey. When the
 * definition has no display unit, getGraphic returns null and the tree item is shown without a
 * graphic.
 */
package de.selnenia.ewms.engin.gui.navi.server.units.handlers;

import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ui.model.UIModelElement;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;

public class PredefinedMeasuringUnitView implements UIModelElement {

	private final MeasuringUnitDefinition measuringUnitDefinition;

	public PredefinedMeasuringUnitView(MeasuringUnitDefinition measuringUnitDefinition) {
		this.measuringUnitDefinition = measuringUnitDefinition;
	}

	public MeasuringUnitDefinition getDefinition() {
		return measuringUnitDefinition;
	}

	@Override
	public String toString() {
		return measuringUnitDefinition.toString();
	}

	@Override
	public Node getGraphic() {
		if(measuringUnitDefinition.getSimpleDisplayUnit() != null) {
			Label label = new Label();
			label.setText(measuringUnitDefinition.getSimpleDisplayUnit());
			label.setStyle("-fx-font-weight: bold; -fx-text-fill: #222222; -fx-font-style: italic;");
			// Five pixels left and right separate the unit symbol from the item text.
			label.setPadding(new Insets(0d, 5d, 0d, 5d));
			return label;
		}
		return null;
	}

}
