/*
 * Stand-in for the maker's UI layouts (not served by any package registry).
 */
package de.selnenia.ui.fx.layout;

import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;

/**
 * Shows a content node and, while work for it runs, a progress indicator over it that blocks input
 * to the content. Its methods are called on the JavaFX thread.
 */
public class ProgressIndicatorPane extends StackPane {

	private final ProgressIndicator indicator = new ProgressIndicator();
	private Node content;
	private final StackPane overlay = new StackPane(indicator);

	public ProgressIndicatorPane() {
		overlay.setStyle("-fx-background-color: rgba(255, 255, 255, 0.5);");
		indicator.setMaxSize(60, 60);
		overlay.setVisible(false);
		getChildren().add(overlay);
	}

	public ProgressIndicatorPane(Node content) {
		this();
		this.content = content;
		if (content != null) {
			getChildren().add(0, content);
		}
	}

	/** The content node given at construction. */
	public Node getContent() {
		return content;
	}

	public void showIndicator() {
		showIndicator(true);
	}

	/** Shows or hides the indicator; hiding resets its progress to unknown. */
	public void showIndicator(boolean show) {
		overlay.setVisible(show);
		if (!show) {
			indicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		}
	}

	public void hideIndicator() {
		showIndicator(false);
	}

	/** The progress from 0 to 1, or a negative value when it is unknown. */
	public void setProgress(double progress) {
		indicator.setProgress(progress);
	}
}
