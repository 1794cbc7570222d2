/*
 * Contract for a chart view that can be moved and resized, covering its content geometry, the
 * nodes used for dragging and mouse handling, and its stored start coordinates and drag and resize
 * flags.
 */
package de.selnenia.ewms.core.fx.graph;

import javafx.scene.layout.Region;

public interface ResizableContentView {
	ObjectGroupView getObjectGroupViewParent();

	double getContentWidth();
	void setContentWidth(double contentWidth);

	double getContentHeight();
	void setContentHeight(double contentHeight);

	double getContentLayoutX();
	void setContentLayoutX(double contentLayoutX);

	double getContentLayoutY();
	void setContentLayoutY(double contentLayoutY);

	Region getDragNode();
	Region getMouseHandleNode();

	double getOriginalX();
	void setOriginalX(double originalX);

	double getOriginalY();
	void setOriginalY(double originalY);

	boolean getDragging();
	void setDragging(boolean dragging);

	boolean getXResizing();
	void setXResizing(boolean xResizing);

	/**
	 * Implementations may refuse resizing here; ObjectValuesView returns false while its label is
	 * hidden.
	 */
	boolean getYResizing();
	void setYResizing(boolean yResizing);
}
