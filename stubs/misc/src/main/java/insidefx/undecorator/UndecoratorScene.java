/*
 * Stand-in for insidefx Undecorator's UndecoratorScene (not served by any package registry).
 */
package insidefx.undecorator;

import javafx.geometry.BoundingBox;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The scene of an undecorated stage: it shows the root inside an {@link Undecorator}, which draws
 * the window buttons, and becomes the scene of the stage.
 */
public class UndecoratorScene extends Scene {

	private final Undecorator undecorator;

	/**
	 * @param originalBox
	 *            the bounds the stage starts with and returns to when restored
	 */
	public UndecoratorScene(Stage stage, Region root, BoundingBox originalBox) {
		super(new Undecorator(stage, root, originalBox));
		this.undecorator = (Undecorator) getRoot();
		if (!stage.isShowing() && stage.getStyle() == StageStyle.DECORATED) {
			stage.initStyle(StageStyle.UNDECORATED);
		}
		stage.setScene(this);
	}

	public Undecorator getUndecorator() {
		return this.undecorator;
	}

	/** Dragging the node moves the stage; a double click maximizes or restores it. */
	public void setAsStageDraggable(Stage stage, Node node) {
		double[] grab = new double[2];
		node.setOnMousePressed(event -> {
			grab[0] = stage.getX() - event.getScreenX();
			grab[1] = stage.getY() - event.getScreenY();
		});
		node.setOnMouseDragged(event -> {
			if (!this.undecorator.isMaximized()) {
				stage.setX(event.getScreenX() + grab[0]);
				stage.setY(event.getScreenY() + grab[1]);
			}
		});
		node.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				this.undecorator.toggleMaximize();
			}
		});
	}
}
