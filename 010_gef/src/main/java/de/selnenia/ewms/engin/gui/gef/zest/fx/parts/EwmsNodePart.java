/*
 * Base for Zest node parts whose visual is a shape with a subclass-made region laid over it.
 * doCreateVisual is final: it takes the container from doCreateContainer and the shape from
 * doCreateDefaultShape. It registers the shape with Zest and puts both in a Group whose size
 * queries come from the container. The Group's resize stretches the shape and centres the
 * container. doRefreshVisual keeps the container style class, and gives padding only when the
 * default shape is in use. Hiding and showing go through the viewer's HidingModel, on the children
 * that GraphTool reports.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import de.selnenia.ewms.engin.gui.gef.zest.fx.tools.GraphTool;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeType;

import org.eclipse.gef.fx.nodes.GeometryNode;
import org.eclipse.gef.geometry.planar.Rectangle;
import org.eclipse.gef.zest.fx.ZestProperties;
import org.eclipse.gef.zest.fx.models.HidingModel;
import org.eclipse.gef.zest.fx.parts.NodePart;

public abstract class EwmsNodePart extends NodePart {
	
	protected final static double DEFAULT_SHAPE_PADDING = 5d;
	
	/**
	 * Marker stored as user data on the default shape; doRefreshVisual reads it to tell the
	 * default shape from a custom one.
	 */
	private final static String DEFAULT_SHAPE_ROLE = "defaultShape";
	
	public final static String CSS_CLASS_CONTAINER = "container";

	private Group group;
	private Node shape;
	private Region container;
	
	protected abstract Region doCreateContainer();
	
	@Override
	protected final Group doCreateVisual() {
		
		shape = doCreateDefaultShape();
		
		container = doCreateContainer();
		
		// isResizable returns true so the layout calls resize. layoutChildren does nothing so
		// Group does not autosize the children back to their preferred sizes and undo the sizes
		// set in resize.
		group = new Group() {
			@Override
			public boolean isResizable() {
				return true;
			}
			@Override
			protected void layoutChildren() {
				// we need to skip layouting the children
			}
			// The min, pref and max sizes all come from the container, so the node is sized by its
			// content rather than by the shape.
			@Override
			public double maxHeight(double width) {
				return container.maxHeight(width);
			}
			@Override
			public double maxWidth(double height) {
				return container.maxWidth(height);
			}
			@Override
			public double minHeight(double width) {
				return container.minHeight(width);
			}
			@Override
			public double minWidth(double height) {
				return container.minWidth(height);
			}
			@Override
			public double prefHeight(double width) {
				return container.prefHeight(width);
			}
			@Override
			public double prefWidth(double height) {
				return container.prefWidth(height);
			}
			@Override
			public void resize(double w, double h) {
				// The shape fills the full size. The container is asked for that size, and
				// autosize may clamp it to its own bounds, after which it is centred. Example:
				// w=200 and h=100 with the container ending at 150 by 80 places it at (25, 10).
				shape.resize(w, h);
				container.setPrefSize(w,h);
				container.autosize();
				Bounds vboxBounds = container.getLayoutBounds();
				container.relocate((w-vboxBounds.getWidth())/2, (h-vboxBounds.getHeight())/2);
			}
		};
		// Stores the shape on the graph node's shape attribute, which NodePart uses in its
		// refresh.
		ZestProperties.setShape(getContent(), shape);
		container.getStyleClass().add(CSS_CLASS_CONTAINER);
		// A size of -1 is Region.USE_COMPUTED_SIZE, so the container uses its computed size until
		// the first resize.
		container.setPrefSize(-1d, -1d);
		// The shape is added first so it draws beneath the container.
		group.getChildren().addAll(
			shape,
			container
		);
		return group;
	}
	
	@Override
	protected void doRefreshVisual(Group visual) {
		// The contains check restores the style class if it was removed, without adding it twice.
		if(!container.getStyleClass().contains(CSS_CLASS_CONTAINER))
			container.getStyleClass().add(CSS_CLASS_CONTAINER);
		// Padding of 5 applies only while the current shape carries the default role in its user
		// data; any other shape gives the container no padding.
		if(getShape() != null && DEFAULT_SHAPE_ROLE.equals(getShape().getUserData()))
			container.setPadding(new Insets(DEFAULT_SHAPE_PADDING));
		else
			container.setPadding(Insets.EMPTY);
		super.doRefreshVisual(visual);
	}
	
	protected Node doCreateDefaultShape() {
		GeometryNode<?> shape = new GeometryNode<>(new Rectangle());
		shape.setUserData(DEFAULT_SHAPE_ROLE);
		shape.getStyleClass().add("shape");
		// A gradient with one white stop fills plain white. The INSIDE stroke keeps the black
		// border within the bounds that resize gives the shape.
		shape.setFill(new LinearGradient(0, 0, 1, 1, true, CycleMethod.REFLECT, Arrays.asList(new Stop(0, new Color(1, 1, 1, 1)))));
		shape.setStroke(new Color(0, 0, 0, 1));
		shape.setStrokeType(StrokeType.INSIDE);
		return shape;
	}
	
	public Node getShape() {
		return shape;
	}
	
	/**
	 * If any child is visible, all children are hidden. Only when every child is already hidden,
	 * or there are none, does it call showAllChildren, which does nothing for no children.
	 */
	public void toggleChildren() {
		
		// Get the children
		List<NodePart> children = GraphTool.getAllChildren(this);
		
		// Check if all children are hidden
		boolean allChildrenHidden = true;
		HidingModel hidingModel = (HidingModel)getRoot().getViewer().getAdapter(HidingModel.class);
		for(NodePart child : children) {
			if(!hidingModel.isHidden(child.getContent())) {
				allChildrenHidden = false;
				break;
			}
		}
		
		// Hide the children if not all are hidden, otherwise show them
		if(!allChildrenHidden)
			hideAllChildren();
		else
			showAllChildren();
	}
	
	/**
	 * Only children that are EwmsNodePart instances are hidden; other NodePart children are
	 * skipped.
	 */
	public void hideAllChildren() {
		for(NodePart child : GraphTool.getAllChildren(this))
			if(child instanceof EwmsNodePart)
				((EwmsNodePart)child).hide();
	}
	
	public void showAllChildren() {
		for(NodePart child : GraphTool.getAllChildren(this))
			if(child instanceof EwmsNodePart)
				((EwmsNodePart)child).show();
	}
	
	public void hide() {
		((HidingModel)getViewer().getAdapter(HidingModel.class)).hide(this);
	}
	
	public void show() {
		((HidingModel)getViewer().getAdapter(HidingModel.class)).show(this);
	}
}
