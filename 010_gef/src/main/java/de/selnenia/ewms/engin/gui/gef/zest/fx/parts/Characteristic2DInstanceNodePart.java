/*
 * Draws a characteristic 2D instance as a node with a two-part header above a content area. The
 * header shows the characteristic's name and graphic, then a separator, then the name and graphic
 * of the instance's structure object. doCreateContainer stacks the header and a BorderPane in a
 * VBox that EwmsNodePart places over its shape. On each refresh, doRefreshVisual sets the
 * BorderPane centre again before the base class reapplies the container style and padding.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.engin.gui.gef.graph.Characteristic2DInstanceNode;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class Characteristic2DInstanceNodePart extends EwmsNodePart {
	
	private VBox vbox;
	private BorderPane content;
	
	@Override
	public Characteristic2DInstanceNode getContent() {
		return (Characteristic2DInstanceNode) super.getContent();
	}
	
	@Override
	protected Region doCreateContainer() {
		
		content = new BorderPane();
		content.setCenter(createInnerContent());
		// With vgrow set to ALWAYS, the content area takes any extra height when EwmsNodePart
		// resizes the container to the node's size.
		VBox.setVgrow(content, Priority.ALWAYS);
		
		vbox = new VBox(5.0);
		// Padding of 5 only at the bottom keeps the content off the lower edge of the shape.
		vbox.setPadding(new Insets(0,0,5,0));
		// Mouse transparency keeps the labels from taking mouse events, so the events reach the
		// nodes beneath them.
		vbox.setMouseTransparent(true);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.getChildren().addAll(
			createHeader(getContent().getInstance()),
			content
		);
		return vbox;
	}
	
	@Override
	protected void doRefreshVisual(Group visual) {
		
		content.setCenter(createInnerContent());
		
		super.doRefreshVisual(visual);
	}
	
	private Node createInnerContent() {
		return null;
	}
	
	/**
	 * Builds two centred rows split by a separator. The upper row holds the characteristic in bold
	 * 12 point, and the lower row holds the structure object in bold 10 point, wrapped in a
	 * BorderPane. The double-brace HBox subclasses only set centre alignment.
	 */
	private Node createHeader(Characteristic2DInstance instance) {
		
		VBox box = new VBox();
		box.setAlignment(Pos.CENTER);
		
        Text varName = new Text(instance.getCharacteristic().toString());
        varName.setFont(Font.font(null, FontWeight.BOLD, 12));
        
        box.getChildren().add(new HBox(5, instance.getGraphic(), varName) {{ setAlignment(Pos.CENTER); }});
        
        Separator sep = new Separator();
        box.getChildren().add(sep);
        
        Text objName = new Text(instance.getStructureObject().toString());
        objName.setFont(Font.font(null, FontWeight.BOLD, 10));
        
        box.getChildren().add(new BorderPane(new HBox(5, instance.getStructureObject().getGraphic(), objName) {{ setAlignment(Pos.CENTER); }}));
        
        return box;
	}
}
