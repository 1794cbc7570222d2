/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.fx, not served by any package registry).
 */
package org.eclipse.gef.fx.nodes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Group;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/**
 * A region showing a content group that is not bound to the region's size: the mouse wheel
 * scrolls it, the mouse wheel with Ctrl zooms it around the pointer. A grid is drawn behind it
 * while showGrid is true.
 */
public class InfiniteCanvas extends Region {

	private static final double GRID_CELL_SIZE = 10;
	private static final double ZOOM_STEP = 1.1;

	private final Group contentGroup = new Group();
	/**
	 * Scrolling only moves this translate here, whereas GEF's InfiniteCanvas also shows horizontal
	 * and vertical scroll bars, which this stub lacks.
	 */
	private final Translate scroll = new Translate();
	private final Scale zoom = new Scale();
	private final BooleanProperty showGrid = new SimpleBooleanProperty(this, "showGrid", true);
	private WritableImage gridTile;

	public InfiniteCanvas() {
		Group scrolledGroup = new Group(contentGroup);
		scrolledGroup.getTransforms().addAll(scroll, zoom);
		// Unmanaged, so the content does not count for the region's own size.
		scrolledGroup.setManaged(false);
		getChildren().add(scrolledGroup);

		Rectangle clip = new Rectangle();
		clip.widthProperty().bind(widthProperty());
		clip.heightProperty().bind(heightProperty());
		setClip(clip);

		showGrid.addListener(o -> updateGrid());
		addEventHandler(ScrollEvent.SCROLL, this::onScroll);
		updateGrid();
	}

	public Group getContentGroup() {
		return contentGroup;
	}

	public BooleanProperty showGridProperty() {
		return showGrid;
	}

	public boolean isShowGrid() {
		return showGrid.get();
	}

	private void onScroll(ScrollEvent event) {
		// An empty canvas leaves the event to its parents (e.g. a scroll pane around it).
		if (contentGroup.getChildren().isEmpty())
			return;
		if (event.isControlDown()) {
			double factor = event.getDeltaY() > 0 ? ZOOM_STEP : 1 / ZOOM_STEP;
			scroll.setX(event.getX() - factor * (event.getX() - scroll.getX()));
			scroll.setY(event.getY() - factor * (event.getY() - scroll.getY()));
			zoom.setX(zoom.getX() * factor);
			zoom.setY(zoom.getY() * factor);
		} else {
			scroll.setX(scroll.getX() + event.getDeltaX());
			scroll.setY(scroll.getY() + event.getDeltaY());
		}
		updateGrid();
		event.consume();
	}

	private void updateGrid() {
		if (!isShowGrid()) {
			setBackground(null);
			return;
		}
		if (gridTile == null) {
			int size = (int) GRID_CELL_SIZE;
			gridTile = new WritableImage(size, size);
			for (int i = 0; i < size; i++) {
				gridTile.getPixelWriter().setColor(i, 0, Color.gray(0.9));
				gridTile.getPixelWriter().setColor(0, i, Color.gray(0.9));
			}
		}
		double cell = GRID_CELL_SIZE * zoom.getX();
		setBackground(new Background(new BackgroundFill(
				new ImagePattern(gridTile, scroll.getX(), scroll.getY(), cell, cell, false), null, null)));
	}
}
