/*
 * Draws an object property as a node with a two-part header above a content area. The header shows
 * the property's local name and graphic, then a separator, then the name and graphic of the owning
 * structure object. doCreateContainer stacks the header and a BorderPane in a VBox that
 * EwmsNodePart places over its shape. On each refresh, doRefreshVisual sets the BorderPane centre
 * again before the base class reapplies the container style and padding.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.gef.graph.ObjectPropertyNode;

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

public class ObjectPropertyNodePart extends EwmsNodePart {
	
	private VBox vbox;
	private BorderPane content;
	
	@Override
	public ObjectPropertyNode getContent() {
		return (ObjectPropertyNode) super.getContent();
	}
	
	@Override
	protected Region doCreateContainer() {
		
		content = new BorderPane();
		content.setCenter(createInnerContent());
		// With vgrow set to ALWAYS, the content area takes any extra height when the base class
		// resizes the container.
		VBox.setVgrow(content, Priority.ALWAYS);
		
		vbox = new VBox(5.0);
		vbox.setPadding(new Insets(0,0,5,0));
		// Mouse transparency keeps the labels from taking mouse events, so the events reach the
		// nodes beneath them.
		vbox.setMouseTransparent(true);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.getChildren().addAll(
			createHeader(getContent().getProperty(), getContent().getObject()), 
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
	 * Builds two centred rows split by a separator. The upper row holds the property's local name
	 * in bold 12 point, and the lower row holds the object in bold 10 point, wrapped in a
	 * BorderPane.
	 */
	private Node createHeader(Property property, StructureObject object) {
		
		VBox box = new VBox();
		box.setAlignment(Pos.CENTER);
		
        Text varName = new Text(property.getLocalName());
        varName.setFont(Font.font(null, FontWeight.BOLD, 12));
        
        box.getChildren().add(new HBox(5, property.getGraphic(), varName) {{ setAlignment(Pos.CENTER); }});
        
        Separator sep = new Separator();
        box.getChildren().add(sep);
        
        Text objName = new Text(object.toString());
        objName.setFont(Font.font(null, FontWeight.BOLD, 10));
        
        box.getChildren().add(new BorderPane(new HBox(5, object.getGraphic(), objName) {{ setAlignment(Pos.CENTER); }}));
        
        return box;
	}
}
