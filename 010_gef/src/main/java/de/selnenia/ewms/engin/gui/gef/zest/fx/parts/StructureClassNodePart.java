/*
 * Draws a structure class as a node. It shows a bold header with the class name and graphic, a
 * separator, and a grid listing the class's variables. doCreateContainer builds only the fixed
 * parts and an empty BorderPane. doRefreshVisual rebuilds the grid on every refresh, so it shows
 * the variables as they are at that moment, before the base class reapplies the style and padding.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.gef.graph.StructureClassNode;

import java.util.TreeSet;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class StructureClassNodePart extends EwmsNodePart {

	private VBox vbox;
	private BorderPane content;
	
	@Override
	public StructureClassNode getContent() {
		return (StructureClassNode) super.getContent();
	}
	
	@Override
	protected Region doCreateContainer() {
		
		content = new BorderPane();
		// With vgrow set to ALWAYS, the variable grid area takes any extra height when the base
		// class resizes the container.
		VBox.setVgrow(content, Priority.ALWAYS);
		
		vbox = new VBox(5.0);
		vbox.setPadding(new Insets(0,0,5,0));
		// Mouse transparency keeps the header and grid from taking mouse events, so the events
		// reach the nodes beneath them.
		vbox.setMouseTransparent(true);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.getChildren().addAll(
			createHeader(getContent().getStructureClass()),
			new Separator(),
			content
		);
		return vbox;
	}

	@Override
	protected void doRefreshVisual(Group visual) {
		
		// Rebuild the variable grid
		if(!getContent().getStructureClass().getVariables().isEmpty()) {
			
			GridPane grid = new GridPane();
			grid.setHgap(5);
			grid.setVgap(5);
			
			int index = 0;
			// The TreeSet orders the variables naturally, and each one takes the next row from 0,
			// with its graphic in column 0 and its name in column 1. Three variables fill rows 0,
			// 1 and 2; variables that compare equal collapse into one row.
			for(Variable var : new TreeSet<>(getContent().getStructureClass().getVariables()))
				grid.addRow(index++, var.getGraphic(), new Text(var.toString()));
			
			content.setCenter(grid);
		} else {
			content.setCenter(null);
		}
		
		// The base refresh runs last, after the grid is set, so padding and style apply to the
		// updated container.
		super.doRefreshVisual(visual);
	}
	
	private Node createHeader(StructureClass structureClass) {
		Text varName = new Text(structureClass.toString());
        varName.setFont(Font.font(null, FontWeight.BOLD, 12));
		return new HBox(5, structureClass.getGraphic(), varName) {{ setAlignment(Pos.CENTER); }};
	}
}
