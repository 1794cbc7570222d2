/*
 * Stand-in for insidefx Undecorator (not served by any package registry).
 */
package insidefx.undecorator;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Shows the root of an undecorated stage with buttons to minimize, maximize or restore, and close
 * the stage in the top right corner.
 */
public class Undecorator extends StackPane {

	private final Stage stage;
	private boolean customMaximize;
	private boolean maximized;
	private Bounds restoreBounds;

	/**
	 * Unlike insidefx Undecorator, this stub makes no border for resizing the stage by dragging;
	 * it only lays the three buttons over the root.
	 */
	Undecorator(Stage stage, Region root, BoundingBox originalBox) {
		this.stage = stage;
		this.restoreBounds = originalBox;
		if (originalBox != null) {
			setStageBounds(originalBox.getMinX(), originalBox.getMinY(), originalBox.getWidth(), originalBox.getHeight());
		}
		Button minimize = new Button("\u2013"); //$NON-NLS-1$
		minimize.setOnAction(event -> stage.setIconified(true));
		Button maximize = new Button("\u25a1"); //$NON-NLS-1$
		maximize.setOnAction(event -> toggleMaximize());
		Button close = new Button("\u2715"); //$NON-NLS-1$
		close.setOnAction(event -> {
			WindowEvent request = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
			if (stage.getOnCloseRequest() != null) {
				stage.getOnCloseRequest().handle(request);
			}
			if (!request.isConsumed()) {
				stage.close();
			}
		});
		HBox buttons = new HBox(minimize, maximize, close);
		buttons.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		StackPane.setAlignment(buttons, Pos.TOP_RIGHT);
		getChildren().addAll(root, buttons);
	}

	/**
	 * With a custom maximize the stage fills the visual bounds of its screen instead of being
	 * maximized by the window system.
	 */
	public void setCustomMaximize(boolean customMaximize) {
		this.customMaximize = customMaximize;
	}

	boolean isMaximized() {
		return this.customMaximize ? this.maximized : this.stage.isMaximized();
	}

	void toggleMaximize() {
		if (!this.customMaximize) {
			this.stage.setMaximized(!this.stage.isMaximized());
			return;
		}
		if (this.maximized) {
			setStageBounds(this.restoreBounds.getMinX(), this.restoreBounds.getMinY(), this.restoreBounds.getWidth(),
					this.restoreBounds.getHeight());
		} else {
			this.restoreBounds = new BoundingBox(this.stage.getX(), this.stage.getY(), this.stage.getWidth(),
					this.stage.getHeight());
			Rectangle2D screen = Screen.getScreensForRectangle(this.stage.getX(), this.stage.getY(),
					this.stage.getWidth(), this.stage.getHeight()).stream().findFirst().orElse(Screen.getPrimary())
					.getVisualBounds();
			setStageBounds(screen.getMinX(), screen.getMinY(), screen.getWidth(), screen.getHeight());
		}
		this.maximized = !this.maximized;
	}

	private void setStageBounds(double x, double y, double width, double height) {
		this.stage.setX(x);
		this.stage.setY(y);
		this.stage.setWidth(width);
		this.stage.setHeight(height);
	}
}
