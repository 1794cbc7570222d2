/*
 * FXML controller that gives an undecorated stage its own frame. When injection supplies a Stage,
 * it wraps the root pane in an UndecoratorScene, sets a default window box inset from the primary
 * screen's visual bounds, enables custom maximizing and lets draggableNode move the stage.
 */
package de.selnenia.ewms.gui.decoration;

import insidefx.undecorator.UndecoratorScene;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;

public class DecorationController implements Initializable {

	@FXML
	private BorderPane root;

	@FXML
	private Region draggableNode;

	@Override
	public void initialize(URL location, ResourceBundle resources) {	
	}
	
	@Inject
	public void init(@Optional Stage stage) {
		
		// Without a stage in the context the controller does nothing.
		if (stage == null) {
			return;
		}
	
		BoundingBox originalBox = getDefaultOriginalBox();
		UndecoratorScene undecoratorScene = new UndecoratorScene(stage, root, originalBox);

		undecoratorScene.getUndecorator().setCustomMaximize(true);
		
		undecoratorScene.setAsStageDraggable(stage,draggableNode);
		
	}

	/**
	 * Insets 12% on each side, leaving the central 76% per axis. For visual bounds 1920x1040 at
	 * the origin this gives x 230.4, y 124.8, width 1459.2 and height 790.4.
	 */
	private BoundingBox getDefaultOriginalBox(){
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getVisualBounds();

		double vPadding = bounds.getHeight() * 0.12; // vertical padding
		double hPadding = bounds.getWidth() * 0.12; // horizontal padding

		return new BoundingBox(bounds.getMinX() + hPadding, bounds.getMinY() +vPadding,
				bounds.getWidth() - hPadding * 2, bounds.getHeight() - vPadding * 2); // window padding
	}

}
