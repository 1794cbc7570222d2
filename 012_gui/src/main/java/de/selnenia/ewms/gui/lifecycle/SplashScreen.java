/*
 * Shows an undecorated 730 by 470 startup window with an icon, a stylesheet and a StackPane as its
 * scene root. Startup code writes progress messages to its status text property and searches its
 * root for an "fxcontainer" pane to attach controls.
 */
package de.selnenia.ewms.gui.lifecycle;

import de.selnenia.ewms.gui.Messages;

import java.io.IOException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The default splash screen for the application.
 */
public class SplashScreen extends Stage {

	private final StringProperty statusBarText = new SimpleStringProperty();

	/**
	 * Starts as the StackPane. setRoot changes only what getRoot returns, not the scene's content.
	 */
	private Pane root = null;

	private Scene scene;

	private StackPane stackPane;

	/**
	 * Create a new undecorated splash screen.
	 */
	public SplashScreen() throws IOException {

		initStyle(StageStyle.UNDECORATED);
		setTitle(Messages.logisplashscreen_tiltle);
		// Loaded from the classpath. A missing icon resource fails construction.
		getIcons().add(new Image(SplashScreen.class.getResourceAsStream("/icons/eos_logo_256.png"))); //$NON-NLS-1$

		stackPane = new StackPane();
		root = stackPane;

		scene = new Scene(stackPane);
		// Resolved through Manager's class loader. A missing stylesheet fails construction.
		scene.getStylesheets().add(Manager.class.getClassLoader().getResource("css/default.css").toExternalForm());
		setScene(scene);

		setWidth(730);
		setHeight(470);

	}

	public void setRoot(Pane root) {
		this.root = root;
	}

	public Pane getRoot() {
		return root;
	}

	public StackPane getStackPane() {
		return stackPane;
	}

	/**
	 * @return the property holding the status text.
	 */
	public StringProperty getStatusBarText() {
		return statusBarText;
	}
}
