package de.selnenia.ewms.engin.gui.navi.server.units.handlers;

import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
import de.selnenia.ui.model.UIModelElement;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Eine Klasse, welche die sich nicht aendernden Eigenschaften einer Physikalischen Einheit repraesentiert. Dieser
 * Klasse wird Informationen ueber die designte Darstellungsweise (Graphic / Icon) entnommen.
 *
 */
public class PredefinedPhysicalUnitView implements UIModelElement {

	/**
	 * Wrapped so the tree and handlers can tell predefined units from dynamic
	 * PhysicalUnitDefinition instances.
	 */
	private final PhysicalUnitDefinition physicalUnitDefinition;

	public PredefinedPhysicalUnitView(PhysicalUnitDefinition physicalUnitDefinition) {
		this.physicalUnitDefinition = physicalUnitDefinition;
	}

	public PhysicalUnitDefinition getDefinition() {
		return physicalUnitDefinition;
	}

	@Override
	public String toString() {
		return physicalUnitDefinition.toString();
	}

	@Override
	public Node getGraphic() {
		// Unlike the measuring unit view, this always returns a label. It assumes the name is set.
		final Label label = new Label();
		label.setText(physicalUnitDefinition.getName());
		label.setStyle("-fx-font-weight: bold; -fx-text-fill: #222222; -fx-font-style: italic;");
		label.setPadding(new Insets(0d, 5d, 0d, 5d));

		return label;
	}
}
