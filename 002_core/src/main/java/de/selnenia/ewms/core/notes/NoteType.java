/*
 * Six note categories, each with its own text colour, a bold font weight and a label taken from
 * Messages. toString appends the constant's ordinal to that label.
 */
package de.selnenia.ewms.core.notes;

import de.selnenia.ewms.core.Messages;
import de.selnenia.ui.model.UILabeledElement;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.FontWeight;

public enum NoteType implements UILabeledElement {
	Internal,
	Common,
	OperationMode,
	Service,
	Repair,
	Failure;

	@SuppressWarnings("incomplete-switch")
	public Paint getTextFill() {
		// Each category maps to a fixed JavaFX colour, and any unlisted case gets black.
		switch (this) {
			case Internal:
				return Color.LIGHTSLATEGRAY;
			case Common:
				return Color.CORNFLOWERBLUE;
			case OperationMode:
				return Color.CADETBLUE;
			case Service:
				return Color.BLUEVIOLET;
			case Repair:
				return Color.DARKORANGE;
			case Failure:
				return Color.BROWN;
			default:
				return Color.BLACK;
		}
	}

	public javafx.scene.text.FontWeight getFontWeight() {
		return FontWeight.BOLD;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public String toString() {
		String text = "";
		switch (this) {
			case Internal:
				text = Messages.notes_NoteType_Internal;
				break;
			case Common:
				text = Messages.notes_NoteType_Common;
				break;
			case OperationMode:
				text = Messages.notes_NoteType_OperationMode;
				break;
			case Service:
				text = Messages.notes_NoteType_Service;
				break;
			case Repair:
				text = Messages.notes_NoteType_Repair;
				break;
			case Failure:
				text = Messages.notes_NoteType_Failure;
				break;
		}
		// Appends the ordinal, so Failure gives its Messages label followed by " (5)"; reordering
		// the constants changes these numbers.
		return String.format("%s (%d)", text, ordinal());
	}
}
