/*
 * Shows a structure object as a node whose container holds only a centred header: the object's
 * graphic beside its name in bold 12 point. It leaves refreshing to EwmsNodePart, which sets the
 * container style and padding around the default shape.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.gef.graph.StructureObjectNode;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class StructureObjectNodePart extends EwmsNodePart {
	
	private VBox vbox;
	private BorderPane content;
	
	@Override
	public StructureObjectNode getContent() {
		return (StructureObjectNode) super.getContent();
	}
	
	@Override
	protected Region doCreateContainer() {
		
		content = new BorderPane();
		VBox.setVgrow(content, Priority.ALWAYS);
		
		vbox = new VBox(5.0);
		vbox.setPadding(new Insets(0,0,5,0));
		// Mouse transparency keeps the header from taking mouse events, so the events reach the
		// nodes beneath it.
		vbox.setMouseTransparent(true);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.getChildren().addAll(
			createHeader(getContent().getStructureObject())
		);
		return vbox;
	}
	
	/**
	 * The double-brace HBox subclass only sets centre alignment on the row, which puts 5 units
	 * between the graphic and the name.
	 */
	private Node createHeader(StructureObject structureObject) {
		Text objName = new Text(structureObject.toString());
        objName.setFont(Font.font(null, FontWeight.BOLD, 12));
		return new HBox(5, structureObject.getGraphic(), objName) {{ setAlignment(Pos.CENTER); }};
	}
}
