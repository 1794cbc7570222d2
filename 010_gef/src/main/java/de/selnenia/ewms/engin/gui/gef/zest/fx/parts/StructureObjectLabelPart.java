/*
 * Shows a structure object as a plain row of its graphic and a label, with no framing shape. It
 * reports no anchorages and no content children, so no edges attach to it and it holds no nested
 * parts. The visual is a Group holding an HBox with the graphic followed by the label, 5 units
 * apart.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.gef.graph.StructureObjectLabelNode;

import java.util.Collections;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.eclipse.gef.mvc.fx.parts.AbstractContentPart;

public class StructureObjectLabelPart extends AbstractContentPart<Group> {
	
	@Override
	protected SetMultimap<? extends Object, String> doGetContentAnchorages() {
		// A fresh empty multimap means the part has no anchorages.
		return HashMultimap.create();
	}

	@Override
	protected List<? extends Object> doGetContentChildren() {
		// An empty list means no child content parts are created under this one.
		return Collections.emptyList();
	}

	@Override
	protected Group doCreateVisual() {
		
		Group g = new Group() {
			
			@Override
			public void resize(double width, double height) {
				super.resize(width, height);
			}
		};
		
		HBox box = new HBox(5);
		StructureObject structureObject = getContent().getStructureObject();
		box.getChildren().addAll(
			new Node[]{
				structureObject.getGraphic(),
				new Label( structureObject.toString())
			}
		);
		
		g.getChildren().add(box);
		
		return g;
	}

	@Override
	protected void doRefreshVisual(Group visual) {
		visual.autosize();
	}

	@Override
	public StructureObjectLabelNode getContent() {
		return (StructureObjectLabelNode) super.getContent();
	}

}
