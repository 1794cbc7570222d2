/*
 * Stand-in for the e(fx)clipse 3.x text widget (not served by any package registry).
 */
package org.eclipse.fx.ui.controls.styledtext;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Point2D;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextArea;
import javafx.scene.control.skin.TextAreaSkin;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.text.HitInfo;

/**
 * A text control over a JavaFX {@link TextArea}. Its skin holds the area in a pane that accepts
 * dropped text and inserts it where it is dropped.
 */
public class StyledTextArea extends Control {

	/**
	 * Text shows plain in this TextArea, whereas e(fx)clipse's StyledTextArea draws style ranges,
	 * which this stub cannot set.
	 */
	private final TextArea textArea = new TextArea();

	public StringProperty textProperty() {
		return this.textArea.textProperty();
	}

	public ReadOnlyIntegerProperty caretOffsetProperty() {
		return this.textArea.caretPositionProperty();
	}

	/** The offset of the character at the scene point, or -1 if the text is not shown yet. */
	public int getOffsetAtPosition(double sceneX, double sceneY) {
		HitInfo hit = hit(sceneX, sceneY);
		return hit == null ? -1 : hit.getCharIndex();
	}

	private HitInfo hit(double sceneX, double sceneY) {
		if (!(this.textArea.getSkin() instanceof TextAreaSkin)) {
			return null;
		}
		Point2D point = this.textArea.sceneToLocal(sceneX, sceneY);
		return ((TextAreaSkin) this.textArea.getSkin()).getIndex(point.getX(), point.getY());
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new StyledTextAreaSkin(this);
	}

	private static final class StyledTextAreaSkin extends SkinBase<StyledTextArea> {

		StyledTextAreaSkin(StyledTextArea control) {
			super(control);
			TextArea area = control.textArea;
			StackPane content = new StackPane(area);
			content.setOnDragOver(event -> {
				if (event.getDragboard().hasString()) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
				event.consume();
			});
			content.setOnDragDropped(event -> {
				boolean dropped = event.getDragboard().hasString();
				if (dropped) {
					HitInfo hit = control.hit(event.getSceneX(), event.getSceneY());
					area.insertText(hit == null ? area.getCaretPosition() : hit.getInsertionIndex(),
							event.getDragboard().getString());
				}
				event.setDropCompleted(dropped);
				event.consume();
			});
			getChildren().add(content);
		}
	}
}
